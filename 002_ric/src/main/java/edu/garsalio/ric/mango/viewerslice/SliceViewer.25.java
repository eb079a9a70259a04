package edu.garsalio.ric.mango.viewerslice;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.viewerslice.components.labeleditor.SeriesLabelEditorUser;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations.LogicalOpListener;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManager;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenSlice;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.roi.MetadataUser;
import edu.garsalio.ric.roi.ROILabelUser;
import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.lines.manager.LOIManager;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboardUser;
import edu.garsalio.ric.roi.mask.manager.ROIListener;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.roi.mask.manager.ROIUser;
import edu.garsalio.ric.roi.points.POI;
import edu.garsalio.ric.roi.points.PointListener;
import edu.garsalio.ric.roi.points.PointUser;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeIOException;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.operations.OperationListener;
import edu.garsalio.ric.volume.operations.stats.LineStatROIOp;
import edu.garsalio.ric.volume.operations.stats.PointStatROIOp;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JPanel;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

/**
 * Slice viewer panel. It keeps one line manager per orientation, plus point, ROI and overlay
 * managers, and implements the listener and user interfaces through which those parts call back.
 */
public class SliceViewer extends JPanel implements Capturable, DropTargetListener, KeyListener, LabelListener,
		LineListener, LineUser, MetadataUser, OperationListener, PointListener, PointUser, ROIClipboardUser,
		ROILabelUser, ROIListener, ROIUser, Recordable, SeriesLabelEditorUser, LogicalOpListener, SurfaceIOListener,
		ViewerController, VolumeListener, VolumeManager, VolumeUser {
	/**
	 * Line shapes are kept per orientation. Each manager is indexed by slice number along its own
	 * axis.
	 */
	private LOIManager loiManagerAxial;
	private LOIManager loiManagerCoronal;
	private LOIManager loiManagerSagittal;

	private Mango mango;

	private OverlayManager overlayManager;

	private POIManager poiManager;

	private ROIManager roiManager;

	private Volume volume;
	/**
	 * Set when an overlay save sequence starts.
	 */
	private boolean overlayWillBeSaved;

	/**
	 * Its slice direction decides which orientation the point statistics scan.
	 */
	protected ScreenSlice mainImage;

	/**
	 * Line statistics for every timepoint. Lines in all three orientations are visited, whatever
	 * the main view shows. Results come out grouped by timepoint, then axial, coronal and
	 * sagittal. For example, 3 timepoints and 2 lines give 6 results.
	 */
	private List<Analysis> runAllVolumeStatsROILines(boolean onlySelected) {
		List<Analysis> stats = new ArrayList<>();
		int numTimepoints = volume.getNumTimepoints();
		LineStatROIOp op;
		Analysis result;
		Volume vol;
		LOIShape shape;
		// The outer loop runs over timepoints, so each shape is processed once per timepoint.
		// Dimensions and the timepoint count are read from the volume field, while each operation
		// runs on getCurrentVolume().
		for (int ctrT = 0; ctrT < numTimepoints; ++ctrT) {
			for (int ctr = 0; ctr < volume.getZDim(); ++ctr) {
				// Slices are indexed by Z for axial, Y for coronal and X for sagittal. The
				// direction code passed to process is 0, 1 or 2 in the same order.
				if (loiManagerAxial.hasShapes(ctr)) {
					shape = loiManagerAxial.getShape(ctr);
					while (shape != null) {
						// With onlySelected false, every shape on the slice is processed. With
						// true, only selected shapes are processed.
						if ((onlySelected == false) || shape.isSelected()) {
							vol = getCurrentVolume();
							// A new operation is built for every shape, and each one is given the
							// ROI manager's buffer.
							op = new LineStatROIOp(this, vol, roiManager.getBuffer());
							result = op.process(shape, 0, ctrT);
							operationFinished(result, vol);
							stats.add(result);
						}
						shape = shape.getNext();
					}
				}
			}
			for (int ctr = 0; ctr < volume.getYDim(); ++ctr) {
				if (loiManagerCoronal.hasShapes(ctr)) {
					shape = loiManagerCoronal.getShape(ctr);
					while (shape != null) {
						if ((onlySelected == false) || shape.isSelected()) {
							vol = getCurrentVolume();
							op = new LineStatROIOp(this, vol, roiManager.getBuffer());
							result = op.process(shape, 1, ctrT);
							operationFinished(result, vol);
							stats.add(result);
						}
						shape = shape.getNext();
					}
				}
			}
			for (int ctr = 0; ctr < volume.getXDim(); ++ctr) {
				if (loiManagerSagittal.hasShapes(ctr)) {
					shape = loiManagerSagittal.getShape(ctr);
					while (shape != null) {
						if ((onlySelected == false) || shape.isSelected()) {
							vol = getCurrentVolume();
							op = new LineStatROIOp(this, vol, roiManager.getBuffer());
							result = op.process(shape, 2, ctrT);
							operationFinished(result, vol);
							stats.add(result);
						}
						shape = shape.getNext();
					}
				}
			}
		}
		return stats;
	}

	/**
	 * Point statistics for every timepoint. Unlike the line version, only points in the main
	 * image's current slice direction are visited.
	 */
	private List<Analysis> runAllVolumeStatsROIPoints(boolean onlySelected) {
		List<Analysis> stats = new ArrayList<>();
		int numTimepoints = volume.getNumTimepoints();
		int sliceStatsDirection = mainImage.getSliceDirection();
		PointStatROIOp op;
		Analysis result;
		Volume vol;
		POI poi;
		for (int ctrT = 0; ctrT < numTimepoints; ++ctrT) {
			if (sliceStatsDirection == 0) {
				for (int ctr = 0; ctr < volume.getZDim(); ++ctr) {
					// getPOIs may return null, which makes the loop skip that slice. Points on a
					// slice are chained through the link that matches the direction being scanned.
					poi = poiManager.getPOIs(ctr, 0);
					while (poi != null) {
						if ((onlySelected == false) || poi.isSelected()) {
							vol = getCurrentVolume();
							op = new PointStatROIOp(this, vol, roiManager.getBuffer());
							result = op.process(poi, ctrT);
							// Each result is handed to operationFinished together with the volume
							// it was computed on.
							operationFinished(result, vol);
						}
						poi = poi.getNextAxial();
					}
				}
			} else if (sliceStatsDirection == 1) {
				for (int ctr = 0; ctr < volume.getYDim(); ++ctr) {
					poi = poiManager.getPOIs(ctr, 1);
					while (poi != null) {
						if ((onlySelected == false) || poi.isSelected()) {
							vol = getCurrentVolume();
							op = new PointStatROIOp(this, vol, roiManager.getBuffer());
							result = op.process(poi, ctrT);
							operationFinished(result, vol);
						}
						poi = poi.getNextCoronal();
					}
				}
			} else if (sliceStatsDirection == 2) {
				for (int ctr = 0; ctr < volume.getXDim(); ++ctr) {
					poi = poiManager.getPOIs(ctr, 2);
					while (poi != null) {
						if ((onlySelected == false) || poi.isSelected()) {
							vol = getCurrentVolume();
							op = new PointStatROIOp(this, vol, roiManager.getBuffer());
							result = op.process(poi, ctrT);
							operationFinished(result, vol);
						}
						poi = poi.getNextSagittal();
					}
				}
			}
		}
		return stats;
	}

	/**
	 * Series statistics for lines. Each shape is processed once, with no timepoint argument,
	 * rather than once per timepoint.
	 */
	private List<Analysis> runSeriesStatsROILines(boolean onlySelected) {
		List<Analysis> stats = new ArrayList<>();
		LineStatROIOp op;
		Analysis result;
		Volume vol;
		LOIShape shape;
		for (int ctr = 0; ctr < volume.getZDim(); ++ctr) {
			if (loiManagerAxial.hasShapes(ctr)) {
				shape = loiManagerAxial.getShape(ctr);
				while (shape != null) {
					if ((onlySelected == false) || shape.isSelected()) {
						vol = getCurrentVolume();
						op = new LineStatROIOp(this, vol, roiManager.getBuffer());
						result = op.calculateSeriesLineROI(shape, 0);
						operationFinished(result, vol);
						stats.add(result);
					}
					shape = shape.getNext();
				}
			}
		}
		for (int ctr = 0; ctr < volume.getYDim(); ++ctr) {
			if (loiManagerCoronal.hasShapes(ctr)) {
				shape = loiManagerCoronal.getShape(ctr);
				while (shape != null) {
					if ((onlySelected == false) || shape.isSelected()) {
						vol = getCurrentVolume();
						op = new LineStatROIOp(this, vol, roiManager.getBuffer());
						result = op.calculateSeriesLineROI(shape, 1);
						operationFinished(result, vol);
						stats.add(result);
					}
					shape = shape.getNext();
				}
			}
		}
		for (int ctr = 0; ctr < volume.getXDim(); ++ctr) {
			if (loiManagerSagittal.hasShapes(ctr)) {
				shape = loiManagerSagittal.getShape(ctr);
				while (shape != null) {
					if ((onlySelected == false) || shape.isSelected()) {
						vol = getCurrentVolume();
						op = new LineStatROIOp(this, vol, roiManager.getBuffer());
						result = op.calculateSeriesLineROI(shape, 2);
						operationFinished(result, vol);
						stats.add(result);
					}
					shape = shape.getNext();
				}
			}
		}
		return stats;
	}

	/**
	 * Series statistics for points in the main image's slice direction only. Each point is
	 * processed once.
	 */
	private List<Analysis> runSeriesStatsROIPoints(boolean onlySelected) {
		List<Analysis> stats = new ArrayList<>();
		int sliceStatsDirection = mainImage.getSliceDirection();
		POI poi;
		Volume vol;
		PointStatROIOp op;
		Analysis result;
		if (sliceStatsDirection == 0) {
			for (int ctr = 0; ctr < volume.getZDim(); ++ctr) {
				poi = poiManager.getPOIs(ctr, 0);
				while (poi != null) {
					if ((onlySelected == false) || poi.isSelected()) {
						vol = getCurrentVolume();
						op = new PointStatROIOp(this, vol, roiManager.getBuffer());
						result = op.calculateSeriesPointROI(poi);
						operationFinished(result, vol);
						stats.add(result);
					}
					poi = poi.getNextAxial();
				}
			}
		} else if (sliceStatsDirection == 1) {
			for (int ctr = 0; ctr < volume.getYDim(); ++ctr) {
				poi = poiManager.getPOIs(ctr, 1);
				while (poi != null) {
					if ((onlySelected == false) || poi.isSelected()) {
						vol = getCurrentVolume();
						op = new PointStatROIOp(this, vol, roiManager.getBuffer());
						result = op.calculateSeriesPointROI(poi);
						operationFinished(result, vol);
						stats.add(result);
					}
					poi = poi.getNextCoronal();
				}
			}
		} else if (sliceStatsDirection == 2) {
			for (int ctr = 0; ctr < volume.getXDim(); ++ctr) {
				poi = poiManager.getPOIs(ctr, 2);
				while (poi != null) {
					if ((onlySelected == false) || poi.isSelected()) {
						vol = getCurrentVolume();
						op = new PointStatROIOp(this, vol, roiManager.getBuffer());
						result = op.calculateSeriesPointROI(poi);
						operationFinished(result, vol);
						stats.add(result);
					}
					poi = poi.getNextSagittal();
				}
			}
		}
		return stats;
	}

	/**
	 * Line statistics for one slice at the current timepoint. sliceStatsCurrentSlice is
	 * interpreted in the axis chosen by sliceStatsDirection. Any other direction value returns an
	 * empty list.
	 */
	private List<Analysis> runSliceStatsROILines(int sliceStatsDirection, int sliceStatsCurrentSlice,
			boolean onlySelected) {
		List<Analysis> stats = new ArrayList<>();
		LineStatROIOp op;
		Analysis result;
		Volume vol;
		LOIShape shape;
		if (sliceStatsDirection == 0) {
			if (loiManagerAxial.hasShapes(sliceStatsCurrentSlice)) {
				shape = loiManagerAxial.getShape(sliceStatsCurrentSlice);
				while (shape != null) {
					if ((onlySelected == false) || shape.isSelected()) {
						vol = getCurrentVolume();
						op = new LineStatROIOp(this, vol, roiManager.getBuffer());
						result = op.process(shape, 0, volume.getCurrentTimepoint());
						operationFinished(result, vol);
						stats.add(result);
					}
					shape = shape.getNext();
				}
			}
		} else if (sliceStatsDirection == 1) {
			if (loiManagerCoronal.hasShapes(sliceStatsCurrentSlice)) {
				shape = loiManagerCoronal.getShape(sliceStatsCurrentSlice);
				while (shape != null) {
					if ((onlySelected == false) || shape.isSelected()) {
						vol = getCurrentVolume();
						op = new LineStatROIOp(this, vol, roiManager.getBuffer());
						result = op.process(shape, 1, volume.getCurrentTimepoint());
						operationFinished(result, vol);
						stats.add(result);
					}
					shape = shape.getNext();
				}
			}
		} else if (sliceStatsDirection == 2) {
			if (loiManagerSagittal.hasShapes(sliceStatsCurrentSlice)) {
				shape = loiManagerSagittal.getShape(sliceStatsCurrentSlice);
				while (shape != null) {
					if ((onlySelected == false) || shape.isSelected()) {
						vol = getCurrentVolume();
						op = new LineStatROIOp(this, vol, roiManager.getBuffer());
						result = op.process(shape, 2, volume.getCurrentTimepoint());
						operationFinished(result, vol);
						stats.add(result);
					}
					shape = shape.getNext();
				}
			}
		}
		return stats;
	}

	/**
	 * Point statistics for one slice at the current timepoint of getCurrentVolume(). The direction
	 * codes are the same as for lines.
	 */
	private List<Analysis> runSliceStatsROIPoints(int sliceStatsDirection, int sliceStatsCurrentSlice,
			boolean onlySelected) {
		List<Analysis> stats = new ArrayList<>();
		POI poi;
		Volume vol;
		PointStatROIOp op;
		Analysis result;
		if (sliceStatsDirection == 0) {
			poi = poiManager.getPOIs(sliceStatsCurrentSlice, 0);
			while (poi != null) {
				if ((onlySelected == false) || poi.isSelected()) {
					vol = getCurrentVolume();
					op = new PointStatROIOp(this, vol, roiManager.getBuffer());
					result = op.process(poi, getCurrentVolume().getCurrentTimepoint());
					operationFinished(result, vol);
				}
				poi = poi.getNextAxial();
			}
		} else if (sliceStatsDirection == 1) {
			poi = poiManager.getPOIs(sliceStatsCurrentSlice, 1);
			while (poi != null) {
				if ((onlySelected == false) || poi.isSelected()) {
					vol = getCurrentVolume();
					op = new PointStatROIOp(this, vol, roiManager.getBuffer());
					result = op.process(poi, getCurrentVolume().getCurrentTimepoint());
					operationFinished(result, vol);
				}
				poi = poi.getNextCoronal();
			}
		} else if (sliceStatsDirection == 2) {
			poi = poiManager.getPOIs(sliceStatsCurrentSlice, 2);
			while (poi != null) {
				if ((onlySelected == false) || poi.isSelected()) {
					vol = getCurrentVolume();
					op = new PointStatROIOp(this, vol, roiManager.getBuffer());
					result = op.process(poi, getCurrentVolume().getCurrentTimepoint());
					operationFinished(result, vol);
				}
				poi = poi.getNextSagittal();
			}
		}
		return stats;
	}

	/**
	 * Line statistics over all slices in all three orientations, at the current timepoint only.
	 */
	private List<Analysis> runVolumeStatsROILines(boolean onlySelected) {
		List<Analysis> stats = new ArrayList<>();
		LineStatROIOp op;
		Analysis result;
		Volume vol;
		LOIShape shape;
		for (int ctr = 0; ctr < volume.getZDim(); ++ctr) {
			if (loiManagerAxial.hasShapes(ctr)) {
				shape = loiManagerAxial.getShape(ctr);
				while (shape != null) {
					if ((onlySelected == false) || shape.isSelected()) {
						vol = getCurrentVolume();
						op = new LineStatROIOp(this, vol, roiManager.getBuffer());
						result = op.process(shape, 0, volume.getCurrentTimepoint());
						operationFinished(result, vol);
						stats.add(result);
					}
					shape = shape.getNext();
				}
			}
		}
		for (int ctr = 0; ctr < volume.getYDim(); ++ctr) {
			if (loiManagerCoronal.hasShapes(ctr)) {
				shape = loiManagerCoronal.getShape(ctr);
				while (shape != null) {
					if ((onlySelected == false) || shape.isSelected()) {
						vol = getCurrentVolume();
						op = new LineStatROIOp(this, vol, roiManager.getBuffer());
						result = op.process(shape, 1, volume.getCurrentTimepoint());
						operationFinished(result, vol);
						stats.add(result);
					}
					shape = shape.getNext();
				}
			}
		}
		for (int ctr = 0; ctr < volume.getXDim(); ++ctr) {
			if (loiManagerSagittal.hasShapes(ctr)) {
				shape = loiManagerSagittal.getShape(ctr);
				while (shape != null) {
					if ((onlySelected == false) || shape.isSelected()) {
						vol = getCurrentVolume();
						op = new LineStatROIOp(this, vol, roiManager.getBuffer());
						result = op.process(shape, 2, volume.getCurrentTimepoint());
						operationFinished(result, vol);
						stats.add(result);
					}
					shape = shape.getNext();
				}
			}
		}
		return stats;
	}

	/**
	 * Point statistics over all slices in the main image's direction, at the current timepoint
	 * only.
	 */
	private List<Analysis> runVolumeStatsROIPoints(boolean onlySelected) {
		List<Analysis> stats = new ArrayList<>();
		int sliceStatsDirection = mainImage.getSliceDirection();
		POI poi;
		Volume vol;
		PointStatROIOp op;
		Analysis result;
		if (sliceStatsDirection == 0) {
			for (int ctr = 0; ctr < volume.getZDim(); ++ctr) {
				poi = poiManager.getPOIs(ctr, 0);
				while (poi != null) {
					if ((onlySelected == false) || poi.isSelected()) {
						vol = getCurrentVolume();
						op = new PointStatROIOp(this, vol, roiManager.getBuffer());
						result = op.process(poi, getCurrentVolume().getCurrentTimepoint());
						operationFinished(result, vol);
					}
					poi = poi.getNextAxial();
				}
			}
		} else if (sliceStatsDirection == 1) {
			for (int ctr = 0; ctr < volume.getYDim(); ++ctr) {
				poi = poiManager.getPOIs(ctr, 1);
				while (poi != null) {
					if ((onlySelected == false) || poi.isSelected()) {
						vol = getCurrentVolume();
						op = new PointStatROIOp(this, vol, roiManager.getBuffer());
						result = op.process(poi, getCurrentVolume().getCurrentTimepoint());
						operationFinished(result, vol);
					}
					poi = poi.getNextCoronal();
				}
			}
		} else if (sliceStatsDirection == 2) {
			for (int ctr = 0; ctr < volume.getXDim(); ++ctr) {
				poi = poiManager.getPOIs(ctr, 2);
				while (poi != null) {
					if ((onlySelected == false) || poi.isSelected()) {
						vol = getCurrentVolume();
						op = new PointStatROIOp(this, vol, roiManager.getBuffer());
						result = op.process(poi, getCurrentVolume().getCurrentTimepoint());
						operationFinished(result, vol);
					}
					poi = poi.getNextSagittal();
				}
			}
		}
		return stats;
	}

	/**
	 * Writes one overlay to the file at its screen volume's URI. sameThread is passed through to
	 * writeFiles and volumeSaved.
	 */
	private void saveNextOverlay(Volume overlayVol, boolean sameThread) {
		ScreenVolume overlayScreenVol = overlayManager.getOverlay(overlayVol);
		File overlayFile = new File(overlayScreenVol.getURI());
		try {
			startIndeterminateProgressBar();
			// Copy the overlay's current screen max and min into the volume before writing, so the
			// saved file keeps the display range the user sees. The argument order is max, then
			// min.
			overlayVol.setDisplayValues(overlayScreenVol.getScreenMax(), overlayScreenVol.getScreenMin());
			// Label data is stored together with the Mango version before the files are written.
			overlayVol.saveLabelData(getMangoVersion());
			overlayVol.writeFiles(overlayFile, sameThread);
		} catch (VolumeIOException ex) {
			AppLogger.error(ex);
			mango.showErrorDialog("Problem saving image file!\nCheck write permissions!", "Image Save Failed");
			// Every failure path logs the error, shows a dialog and then reports the save as
			// failed through volumeSaved, so whatever waits on the save result is always told.
			// Only the five listed exception types are handled this way; anything else propagates
			// to the caller.
			volumeSaved(overlayVol, false, false, null, null, false, sameThread);
		} catch (InvalidHeaderException ex) {
			AppLogger.error(ex);
			mango.showErrorDialog("Problem saving image file!\n" + ex.getMessage(), "Image Save Failed");
			volumeSaved(overlayVol, false, false, null, null, false, sameThread);
		} catch (UnsupportedEncodingException ex) {
			AppLogger.error(ex);
			mango.showErrorDialog("Problem saving image file!\n" + ex.getMessage(), "Image Save Failed");
			volumeSaved(overlayVol, false, false, null, null, false, sameThread);
		} catch (ParserConfigurationException ex) {
			AppLogger.error(ex);
			mango.showErrorDialog("Problem saving image file!\n" + ex.getMessage(), "Image Save Failed");
			volumeSaved(overlayVol, false, false, null, null, false, sameThread);
		} catch (TransformerException ex) {
			AppLogger.error(ex);
			mango.showErrorDialog("Problem saving image file!\n" + ex.getMessage(), "Image Save Failed");
			volumeSaved(overlayVol, false, false, null, null, false, sameThread);
		}
	}

	private void saveOverlays(boolean sameThread) {
		// The flag is set before the first save starts, so it is already true when that save
		// reports back through volumeSaved.
		overlayWillBeSaved = true;
		// Passing null to findNextOverlayToSave selects the overlay where the save sequence
		// starts.
		saveNextOverlay(findNextOverlayToSave(null), sameThread);
	}

	/**
	 * With sameThread true, the caller blocks until the ROI is written. Otherwise the method
	 * returns at once and a new thread does the writing. The parameters are final so the anonymous
	 * Runnable can capture them.
	 */
	private void saveROI(final File selectedFileVal, final int selectedSaveIndex, boolean sameThread) {
		if (sameThread) {
			doSaveROI(selectedFileVal, selectedSaveIndex);
		} else {
			Thread workThread = new Thread(new Runnable() {
				@Override
				public void run() {
					doSaveROI(selectedFileVal, selectedSaveIndex);
				}
			}, "OrthogonalViewer.writeROI() Thread");
			workThread.start();
		}
	}
}
