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
import edu.garsalio.ric.volume.Coordinate4D;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Base slice viewer that runs statistics for the current slice, all slices or the whole volume,
 * and turns finished calculations into lines in the results window. Sizes and ranges always come
 * from the base volume, even when the statistics run on the current screen volume, which may be an
 * overlay.
 */
public abstract class BasicViewer extends JPanel implements MangoSliceViewer, ROIManagerUser, ImageStatsUser,
		POIUser, LOIShapeUser, VolumeUser, VolumeListener {
	private MangoToolBox toolBox;

	private MangoExecutive mango;

	protected Volume volume;
	protected ScreenSlice mainImage;

	protected ROIManager roiManager;
	protected LOIManager loiManagerAxial;
	protected LOIManager loiManagerCoronal;
	protected LOIManager loiManagerSagittal;
	protected POIManager poiManager;
	protected OverlayManager overlayManager;

	/**
	 * Static, so every viewer formats result coordinates through this one instance.
	 */
	public static final DisplayNumberFormatter formatter = new DisplayNumberFormatter();

	/**
	 * Computes statistics for the slice currently shown, with no ROI restriction.
	 */
	public void doSliceStats() {
		// Slice directions: 0 = axial, 1 = coronal, 2 = sagittal
		int sliceStatsDirection = mainImage.getSliceDirection();
		int sliceStatsCurrentSlice = mainImage.getCurrentSlice();
		// Arguments are x range, y range, z range, slice, direction. Axial fixes z to the current
		// slice, coronal fixes y and sagittal fixes x; the other two axes span 0 to dim-1. Any
		// direction other than 0 or 1 falls to the sagittal branch.
		if (sliceStatsDirection == 0) {
			getCurrentScreenVol().getVolume().calculateSliceStats(this, 0, volume.getXDim() - 1, 0,
					volume.getYDim() - 1, sliceStatsCurrentSlice, sliceStatsCurrentSlice, sliceStatsCurrentSlice,
					sliceStatsDirection);
		} else if (sliceStatsDirection == 1) {
			getCurrentScreenVol().getVolume().calculateSliceStats(this, 0, volume.getXDim() - 1, sliceStatsCurrentSlice,
					sliceStatsCurrentSlice, 0, volume.getZDim() - 1, sliceStatsCurrentSlice, sliceStatsDirection);
		} else {
			getCurrentScreenVol().getVolume().calculateSliceStats(this, sliceStatsCurrentSlice, sliceStatsCurrentSlice,
					0, volume.getYDim() - 1, 0, volume.getZDim() - 1, sliceStatsCurrentSlice, sliceStatsDirection);
		}
	}

	/**
	 * Adds one results line for a single point at the given timepoint, read from the current
	 * screen volume.
	 */
	public void doPOICalculation(POI poi, int currentTimepoint) {
		int color = poi.getColor();
		Coordinate4D coor = new Coordinate4D(
						getCurrentCoordinate(new Coordinate(poi.getX(), poi.getY(), poi.getZ())), currentTimepoint);
		Volume vol = getCurrentScreenVol().getVolume();
		boolean isWorldMode = toolBox.isWorldMode();
		boolean isWorldTransformMode = getCurrentScreenVol().isWorldTransformMode();
		boolean isIndexTransformMode = getCurrentScreenVol().isIndexTransformMode();
		boolean isMMmode = isCurrentScreenVolumeMMmode();
		// -1 means no transform is used for mm values, which turns useMMmodeTransform off.
		int transformNumMM = getMMmodeTransformIndex(); // Set index to use to
														// compute mm
		boolean useMMmodeTransform = (transformNumMM != -1);

		String currentTransform = null;
		if (isWorldTransformMode) {
			// The label is 1-based: transform index 0 is shown as "Transform=1". With neither
			// transform mode on, no transform text is added.
			currentTransform = "" + (vol.getCurrentWorldTransformIndex() + 1);
		} else if (isIndexTransformMode) {
			currentTransform = "" + (vol.getCurrentIndexTransformIndex() + 1);
			
		}

		String transformText = (currentTransform != null) ? " (Transform=" + currentTransform + ")" : "";
		double value = getCurrentScreenVol()
						.getVolume()
						.getPOIValue(poi, isWorldMode, isWorldTransformMode, isIndexTransformMode, isMMmode,
										useMMmodeTransform, transformNumMM, volume.getXSize(), volume.getYSize(),
										volume.getZSize(), this, currentTimepoint);
		// A reference comparison: any screen volume other than the base volume is treated as an
		// overlay, and only then is the overlay manager asked for its name.
		boolean isOverlay = (vol != volume);
		String overlayText = (isOverlay) ? " (Overlay=" + overlayManager.getOverlay(vol).getName() + ")" : "";
		String timepointText = "";
		// color must be a valid index into roiColorChars.
		String description = "ROI (" + ScreenSlice.roiColorChars[color] + ") " + "Point" + timepointText + overlayText
						+ transformText;

		mango.getResultsManager().makeLinePOI(this, vol, description, coor, value);
	}
	
	/**
	 * Works on the current slice only: selected points, then selected lines, then the selected
	 * ROIs.
	 */
	public void doROISliceStats() {
		// Statistics of the selected POIs, LOIs and ROIs on the current slice
		int sliceStatsDirection = mainImage.getSliceDirection(); // The current
																	// view
		int sliceStatsCurrentSlice = mainImage.getCurrentSlice();

		// POIs
		if (sliceStatsDirection == 0) {
			// Each direction has its own list head and its own next link; the list from direction
			// 0 must be walked with getNextAxial, or the walk leaves this list.
			POI poi = poiManager.getPOIs(sliceStatsCurrentSlice, 0);
			while (poi != null) {
				if (poi.isSelected()) {
					doPOICalculation(poi, volume.getCurrentTimepoint());
				}
				poi = poi.getNextAxial();
			}

		} else if (sliceStatsDirection == 1) {
			POI poi = poiManager.getPOIs(sliceStatsCurrentSlice, 1);
			while (poi != null) {
				if (poi.isSelected()) {
					doPOICalculation(poi, volume.getCurrentTimepoint());
				}
				poi = poi.getNextCoronal();
			}

		} else if (sliceStatsDirection == 2) {
			POI poi = poiManager.getPOIs(sliceStatsCurrentSlice, 2);
			while (poi != null) {
				if (poi.isSelected()) {
					doPOICalculation(poi, volume.getCurrentTimepoint());
				}
				poi = poi.getNextSagittal();
			}
		}

		// LOIs on this slice
		if (sliceStatsDirection == 0) {
			// getShape is only called once hasShapes confirms this slice has lines.
			if (loiManagerAxial.hasShapes(sliceStatsCurrentSlice)) {
				LOIShape shape = loiManagerAxial.getShape(sliceStatsCurrentSlice);
				while (shape != null) {
					if (shape.isSelected()) {
						getCurrentScreenVol().getVolume()
										.calculateStatsAlongLOI(this, shape, "axial", volume.getCurrentTimepoint());
					}

					shape = shape.getNext();
				}
			}
		} else if (sliceStatsDirection == 1) {
			if (loiManagerCoronal.hasShapes(sliceStatsCurrentSlice)) {
				LOIShape shape = loiManagerCoronal.getShape(sliceStatsCurrentSlice);
				while (shape != null) {
					if (shape.isSelected()) {
						getCurrentScreenVol().getVolume()
										.calculateStatsAlongLOI(this, shape, "coronal", volume.getCurrentTimepoint());
					}
					shape = shape.getNext();
				}
			}
		} else if (sliceStatsDirection == 2) {
			if (loiManagerSagittal.hasShapes(sliceStatsCurrentSlice)) {
				LOIShape shape = loiManagerSagittal.getShape(sliceStatsCurrentSlice);
				while (shape != null) {
					if (shape.isSelected()) {
						getCurrentScreenVol().getVolume()
										.calculateStatsAlongLOI(this, shape, "sagittal", volume.getCurrentTimepoint());
					}
					shape = shape.getNext();
				}
			}
		}

		// ROI statistics run only when at least one ROI is selected; points and lines above do not
		// depend on this.
		if (hasSelectedROIs()) {

			if (sliceStatsDirection == 0) {
				getCurrentScreenVol().getVolume()
								.calculateStatsWithinROISlice(this, roiManager.getBuffer(),
												roiManager.getSelectedROIs(), 0, volume.getXDim() - 1, 0,
												volume.getYDim() - 1, sliceStatsCurrentSlice, sliceStatsCurrentSlice,
												sliceStatsCurrentSlice, sliceStatsDirection);
			} else if (sliceStatsDirection == 1) {
				getCurrentScreenVol().getVolume()
								.calculateStatsWithinROISlice(this, roiManager.getBuffer(),
												roiManager.getSelectedROIs(), 0, volume.getXDim() - 1,
												sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volume.getZDim() - 1,
												sliceStatsCurrentSlice, sliceStatsDirection);
			} else {
				getCurrentScreenVol().getVolume()
								.calculateStatsWithinROISlice(this, roiManager.getBuffer(),
												roiManager.getSelectedROIs(), sliceStatsCurrentSlice,
												sliceStatsCurrentSlice, 0, volume.getYDim() - 1, 0,
												volume.getZDim() - 1, sliceStatsCurrentSlice, sliceStatsDirection);
			}
		}

	}
	
	public void doAllSliceStats() {
		int sliceStatsDirection = mainImage.getSliceDirection(); // The current
																	// view

		getCurrentScreenVol().getVolume().calculateAllSliceStats(this, sliceStatsDirection);
	}

	public void doAllVolumeStats() {
		getCurrentScreenVol().getVolume().calculateAllVolumeStats(this);
	}

	/**
	 * Like doROISliceStats, but over every slice along the current view's axis.
	 */
	public void doAllROISliceStats() {
		// Used for POIs and LOIs
		int sliceStatsDirection = mainImage.getSliceDirection(); // The current
																	// view
		int sliceStatsCurrentSlice = mainImage.getCurrentSlice();

		// Colors of the lines selected on the current slice
		byte colorMask = 0x00;

		// POIs
		if (sliceStatsDirection == 0) {
			// Axial slices run along z, coronal along y and sagittal along x, so each loop bound
			// is the dimension of that axis.
			for (int ctr = 0; ctr < volume.getZDim(); ctr++) {
				POI poi = poiManager.getPOIs(ctr, 0);
				while (poi != null) {
					if (poi.isSelected()) {
						doPOICalculation(poi, volume.getCurrentTimepoint());
					}
					poi = poi.getNextAxial();
				}
			}
		} else if (sliceStatsDirection == 1) {
			for (int ctr = 0; ctr < volume.getYDim(); ctr++) {
				POI poi = poiManager.getPOIs(ctr, 1);
				while (poi != null) {
					if (poi.isSelected()) {
						doPOICalculation(poi, volume.getCurrentTimepoint());
					}
					poi = poi.getNextCoronal();
				}
			}
		} else if (sliceStatsDirection == 2) {
			for (int ctr = 0; ctr < volume.getXDim(); ctr++) {
				POI poi = poiManager.getPOIs(ctr, 2);
				while (poi != null) {
					if (poi.isSelected()) {
						doPOICalculation(poi, volume.getCurrentTimepoint());
					}
					poi = poi.getNextSagittal();
				}
			}
		}

		// LOIs
		if (sliceStatsDirection == 0) {
			// Selection is read only from the lines on the current slice. Below, every line of a
			// selected color is computed on every slice, whether or not that line itself is
			// selected.
			if (loiManagerAxial.hasShapes(sliceStatsCurrentSlice)) {
				LOIShape shape = loiManagerAxial.getShape(sliceStatsCurrentSlice);
				while (shape != null) {
					if (shape.isSelected()) {
						colorMask |= (0x01 << shape.getColor());
					}
					shape = shape.getNext();
				}
			}

			for (int ctr = 0; ctr < volume.getZDim(); ctr++) {
				if (loiManagerAxial.hasShapes(ctr)) {
					LOIShape shape = loiManagerAxial.getShape(ctr);
					while (shape != null) {

						if (((0x01 << shape.getColor()) & colorMask) != 0) {
							getCurrentScreenVol().getVolume()
											.calculateStatsAlongLOI(this, shape, "axial", volume.getCurrentTimepoint());
						}
						shape = shape.getNext();
					}
				}
			}

		} else if (sliceStatsDirection == 1) {
			if (loiManagerCoronal.hasShapes(sliceStatsCurrentSlice)) {
				LOIShape shape = loiManagerCoronal.getShape(sliceStatsCurrentSlice);
				while (shape != null) {
					if (shape.isSelected()) {
						colorMask |= (0x01 << shape.getColor());
					}
					shape = shape.getNext();
				}
			}

			for (int ctr = 0; ctr < volume.getYDim(); ctr++) {
				if (loiManagerCoronal.hasShapes(ctr)) {
					LOIShape shape = loiManagerCoronal.getShape(ctr);
					while (shape != null) {
						if (((0x01 << shape.getColor()) & colorMask) != 0) {
							getCurrentScreenVol().getVolume()
											.calculateStatsAlongLOI(this, shape, "coronal", volume.getCurrentTimepoint());
						}
						shape = shape.getNext();
					}
				}
			}
		} else if (sliceStatsDirection == 2) {
			if (loiManagerSagittal.hasShapes(sliceStatsCurrentSlice)) {
				LOIShape shape = loiManagerSagittal.getShape(sliceStatsCurrentSlice);
				while (shape != null) {
					if (shape.isSelected()) {
						colorMask |= (0x01 << shape.getColor());
					}
					shape = shape.getNext();
				}
			}

			for (int ctr = 0; ctr < volume.getXDim(); ctr++) {
				if (loiManagerSagittal.hasShapes(ctr)) {
					LOIShape shape = loiManagerSagittal.getShape(ctr);
					while (shape != null) {
						if (((0x01 << shape.getColor()) & colorMask) != 0) {
							getCurrentScreenVol().getVolume()
											.calculateStatsAlongLOI(this, shape, "sagittal",
															volume.getCurrentTimepoint());
						}
						shape = shape.getNext();
					}
				}
			}
		}

		// ROIs
		if (hasSelectedROIs()) {
			// Calculate stats along a range of slices
			getCurrentScreenVol().getVolume()
							.calculateStatsWithinAllROISlices(this, roiManager.getBuffer(),
											roiManager.getSelectedROIs(), sliceStatsDirection);
		}

	}

	/**
	 * Like doAllROISliceStats, but repeated for every timepoint.
	 */
	public void doAllROIVolumeStats() {
		// Statistics of the selected POIs, LOIs and ROIs over all timepoints
		int numTimepoints = volume.getNumTimepoints();

		// Used for POIs and LOIs
		int sliceStatsDirection = mainImage.getSliceDirection(); // The current
																	// view
		int sliceStatsCurrentSlice = mainImage.getCurrentSlice();

		// POIs for all timepoints
		for (int ctrT = 0; ctrT < numTimepoints; ctrT++) {
			// Points use the current view's lists only, and all their timepoints are reported
			// before any line results.
			if (sliceStatsDirection == 0) {
				for (int ctr = 0; ctr < volume.getZDim(); ctr++) {
					POI poi = poiManager.getPOIs(ctr, 0);
					while (poi != null) {
						if (poi.isSelected()) {
							doPOICalculation(poi, ctrT);
						}
						poi = poi.getNextAxial();
					}
				}
			} else if (sliceStatsDirection == 1) {
				for (int ctr = 0; ctr < volume.getYDim(); ctr++) {
					POI poi = poiManager.getPOIs(ctr, 1);
					while (poi != null) {
						if (poi.isSelected()) {
							doPOICalculation(poi, ctrT);
						}
						poi = poi.getNextCoronal();
					}
				}
			} else if (sliceStatsDirection == 2) {
				for (int ctr = 0; ctr < volume.getXDim(); ctr++) {
					POI poi = poiManager.getPOIs(ctr, 2);
					while (poi != null) {
						if (poi.isSelected()) {
							doPOICalculation(poi, ctrT);
						}
						poi = poi.getNextSagittal();
					}
				}
			}
		}

		// LOIs
		// Colors of the lines selected on the current slice
		byte colorMask = 0x00;
		// The color mask comes from the current view's slice, yet the loop below applies it to the
		// axial, coronal and sagittal lines alike, whatever the view.
		if (sliceStatsDirection == 0) {
			if (loiManagerAxial.hasShapes(sliceStatsCurrentSlice)) {
				LOIShape shape = loiManagerAxial.getShape(sliceStatsCurrentSlice);
				while (shape != null) {
					if (shape.isSelected()) {
						colorMask |= (0x01 << shape.getColor());
					}
					shape = shape.getNext();
				}
			}
		} else if (sliceStatsDirection == 1) {
			if (loiManagerCoronal.hasShapes(sliceStatsCurrentSlice)) {
				LOIShape shape = loiManagerCoronal.getShape(sliceStatsCurrentSlice);
				while (shape != null) {
					if (shape.isSelected()) {
						colorMask |= (0x01 << shape.getColor());
					}
					shape = shape.getNext();
				}
			}
		} else if (sliceStatsDirection == 2) {
			if (loiManagerSagittal.hasShapes(sliceStatsCurrentSlice)) {
				LOIShape shape = loiManagerSagittal.getShape(sliceStatsCurrentSlice);
				while (shape != null) {
					if (shape.isSelected()) {
						colorMask |= (0x01 << shape.getColor());
					}
					shape = shape.getNext();
				}
			}
		}

		// LOIs
		for (int ctrT = 0; ctrT < numTimepoints; ctrT++) {
			// The statistics for the lines of all slices are computed for each
			// timepoint.

			// Axial
			for (int ctr = 0; ctr < volume.getZDim(); ctr++) {
				if (loiManagerAxial.hasShapes(ctr)) {
					LOIShape shape = loiManagerAxial.getShape(ctr);
					while (shape != null) {

						if (((0x01 << shape.getColor()) & colorMask) != 0) {
							getCurrentScreenVol().getVolume().calculateStatsAlongLOI(this, shape, "axial", ctrT);

						}
						shape = shape.getNext();
					}
				}
			}

			// Coronal
			for (int ctr = 0; ctr < volume.getYDim(); ctr++) {
				if (loiManagerCoronal.hasShapes(ctr)) {
					LOIShape shape = loiManagerCoronal.getShape(ctr);
					while (shape != null) {
						if (((0x01 << shape.getColor()) & colorMask) != 0) {
							getCurrentScreenVol().getVolume().calculateStatsAlongLOI(this, shape, "coronal", ctrT);
						}
						shape = shape.getNext();
					}
				}
			}

			// Sagittal
			for (int ctr = 0; ctr < volume.getXDim(); ctr++) {
				if (loiManagerSagittal.hasShapes(ctr)) {
					LOIShape shape = loiManagerSagittal.getShape(ctr);
					while (shape != null) {
						if (((0x01 << shape.getColor()) & colorMask) != 0) {
							getCurrentScreenVol().getVolume().calculateStatsAlongLOI(this, shape, "sagittal", ctrT);
						}
						shape = shape.getNext();
					}
				}
			}

		}

		// ROIs
		if (hasSelectedROIs()) {
			getCurrentScreenVol().getVolume()
							.calculateStatsWithinAllROIVolumes(this, roiManager.getBuffer(),
											roiManager.getSelectedROIs());
		}

	}

	// Methods associated with the VolumeUser interface
	public void volumeCalculationFinished(final Object source, final String currentTransform) {
		// invokeAndWait may not be called on the event dispatch thread, so a call already on that
		// thread runs directly. A caller on another thread blocks until the results line is
		// written.
		if (SwingUtilities.isEventDispatchThread()) {
			doVolumeCalculationFinished(source, currentTransform);
		} else {
			Runnable runner = new Runnable() {
				@Override
				public void run() {
					doVolumeCalculationFinished(source, currentTransform);
				}
			};
			try {
				// Any exception from invokeAndWait, including one thrown by
				// doVolumeCalculationFinished, is caught here and never reaches the caller.
				SwingUtilities.invokeAndWait(runner);
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Updates the results window with the volume calculation (when finished)
	 *
	 * @see edu.garsalio.ric.volume.VolumeUser#volumeCalculationFinished
	 */
	public void doVolumeCalculationFinished(Object source, String currentTransform) {
		String transformText = (currentTransform != null) ? " (Transform=" + currentTransform + ")" : "";
		boolean isOverlay = (source != volume);
		String overlayText = (isOverlay) ? " (Overlay=" + overlayManager.getOverlay((Volume) source).getName() + ")"
						: "";
		mango.getResultsManager().makeLine(this, (Volume) source, "Volume" + overlayText + transformText);
	}

	/**
	 * Updates the results window with the time-series calculation (when
	 * finished)
	 *
	 * @see edu.garsalio.ric.volume.VolumeUser#timeseriesCalculationFinished
	 */
	public void timeseriesCalculationFinished(final Object source, final String currentTransform) {
		// Inside the Runnable, this refers to the Runnable, so the viewer is captured here.
		final MangoSliceViewer _this = this;
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				String transformText = (currentTransform != null) ? " (Transform=" + currentTransform + ")" : "";
				boolean isOverlay = (source != volume);
				String overlayText = (isOverlay) ? " (Overlay=" + overlayManager.getOverlay((Volume) source).getName()
								+ ")" : "";
				mango.getResultsManager().makeLine(_this, (Volume) source, "Time-series" + overlayText + transformText);
			}
		};
		// Unlike the volume and slice callbacks, this one always queues the work and returns
		// before the line is written.
		SwingUtilities.invokeLater(runner);
	}

	/**
	 * Called after all slice calculations are performed
	 * 
	 */
	public void doSliceCalculationFinished(Object source, int sliceID, int sliceDirection, String currentTransform) {
		String sliceText = "";
		String timepointText = "";
		String transformText = (currentTransform != null) ? " (Transform=" + currentTransform + ")" : "";
		boolean isOverlay = (source != volume);
		String overlayText = (isOverlay) ? " (Overlay=" + overlayManager.getOverlay((Volume) source).getName() + ")"
						: "";

		if (sliceDirection == 0) {
			// Only zDbl of the converted coordinate is read. The other two components only fill
			// the Coordinate. The y and x branches work the same way.
			sliceText = "Slice (z="
							+ formatter.format(getCurrentCoordinate(new Coordinate(0.0, 0.0, sliceID), null).zDbl) + ")"
							+ timepointText + overlayText + transformText;
		} else if (sliceDirection == 1) {
			sliceText = "Slice (y="
							+ formatter.format(getCurrentCoordinate(new Coordinate(0.0, sliceID, 0.0), null).yDbl) + ")"
							+ timepointText + overlayText + transformText;
		} else if (sliceDirection == 2) {
			sliceText = "Slice (x="
							+ formatter.format(getCurrentCoordinate(new Coordinate(sliceID, 0.0, 0.0), null).xDbl) + ")"
							+ timepointText + overlayText + transformText;
		}

		mango.getResultsManager().makeLine(this, (Volume) source, sliceText);
	}

	/**
	 * Called after all slice calculations are performed
	 * 
	 */
	public void sliceCalculationFinished(final Object source, final int sliceID, final int sliceDirection,
					final String currentTransform) {
		if (SwingUtilities.isEventDispatchThread()) {
			doSliceCalculationFinished(source, sliceID, sliceDirection, currentTransform);
		} else {
			Runnable runner = new Runnable() {
				@Override
				public void run() {
					doSliceCalculationFinished(source, sliceID, sliceDirection, currentTransform);
				}
			};
			try {
				SwingUtilities.invokeAndWait(runner);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Called after all LOI calculations are performed
	 * 
	 */
	public void loiCalculationFinished(Object source, LOIShape shape, int sliceDirection, String currentTransform) {
		// Runs on the caller's thread, unlike the other callbacks.
		int color = shape.getColor();
		int slice = shape.getSliceNum();
		String timepointText = "";

		String transformText = (currentTransform != null) ? " (Transform=" + currentTransform + ")" : "";
		boolean isOverlay = (source != volume);
		String overlayText = (isOverlay) ? " (Overlay=" + overlayManager.getOverlay((Volume) source).getName() + ")"
						: "";
		String sliceText = "";
		// makeLine takes an array of descriptions with a matching color mask. Here it carries one
		// line for one color.
		String[] descriptions = new String[1];
		// A single bit for this shape's color. For example, color 2 gives 0x04, and color 7 gives
		// (byte) 0x80, which is -128.
		byte calculatedROIs = (byte) (0x01 << color);
		if (sliceDirection == 0) {
			sliceText = " (z="
							+ formatter.format(getCurrentCoordinate(new Coordinate(0.0, 0.0, slice), null).zDbl)
							+ ")";
		} else if (sliceDirection == 1) {
			sliceText = " (y="
							+ formatter.format(getCurrentCoordinate(new Coordinate(0.0, slice, 0.0), null).yDbl)
							+ ")";
		} else if (sliceDirection == 2) {
			sliceText = " (x="
							+ formatter.format(getCurrentCoordinate(new Coordinate(slice, 0.0, 0.0), null).xDbl)
							+ ")";
		}

		// A line shape can be a single point, and it is then labelled "Point" rather than "Line".
		if (shape.isPOI()) {
			descriptions[0] = "ROI (" + ScreenSlice.roiColorChars[color] + ") " + "Point" + sliceText + timepointText
							+ overlayText + transformText;
		} else {
			String description = "ROI (" + ScreenSlice.roiColorChars[shape.getColor()] + ") " + "Line" + sliceText
							+ timepointText + overlayText + transformText;
			descriptions[0] = description;
		}
		mango.getResultsManager().makeLine(this, (Volume) source, descriptions, calculatedROIs);
	}

}
