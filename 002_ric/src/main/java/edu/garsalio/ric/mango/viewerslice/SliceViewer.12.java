package edu.garsalio.ric.mango.viewerslice;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.dialogs.script.ScriptManager;
import edu.garsalio.ric.mango.viewerslice.components.labeleditor.SeriesLabelEditorUser;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations.LogicalOpListener;
import edu.garsalio.ric.mango.viewerslice.dialogs.series.Timeseries;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.roi.MetadataUser;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.ROILabelUser;
import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboardUser;
import edu.garsalio.ric.roi.mask.manager.ROIListener;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.roi.mask.manager.ROIUser;
import edu.garsalio.ric.roi.points.PointListener;
import edu.garsalio.ric.roi.points.PointUser;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.operations.OperationBuilder;
import edu.garsalio.ric.volume.operations.OperationListener;
import edu.garsalio.ric.volume.operations.stats.AnalysisImpl;
import edu.garsalio.ric.volume.operations.stats.SeriesStatOp;
import edu.garsalio.ric.volume.operations.stats.SeriesStatROIOp;
import edu.garsalio.ric.volume.operations.stats.SliceStatOp;
import edu.garsalio.ric.volume.operations.stats.SliceStatROIOp;
import edu.garsalio.ric.volume.operations.stats.VolumeStatOp;
import edu.garsalio.ric.volume.operations.stats.VolumeStatROIOp;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.swing.JPanel;

/**
 * Main slice viewer panel. The run* methods below are the scriptable entry points for ROI,
 * threshold, statistics and save actions, and they delegate the work to the ROI, point and line
 * managers.
 */
public class SliceViewer
		extends JPanel
		implements Capturable, DropTargetListener, KeyListener, LabelListener, LineListener, LineUser,
		MetadataUser, OperationListener, PointListener, PointUser, ROIClipboardUser, ROILabelUser, ROIListener, ROIUser,
		Recordable, SeriesLabelEditorUser, LogicalOpListener, SurfaceIOListener, ViewerController, VolumeListener,
		VolumeManager, VolumeUser {
	private Mango						mango;
	private POIManager					poiManager;
	private ROIManager					roiManager;
	private Timeseries					timeseries;
	private Volume						volume;
	
	/**
	 * The three managers take the slice, axis and direction arguments in different orders, so
	 * check each call when editing. Points and lines are reflected before the mask, and they use
	 * the current ROI.
	 */
	public void runReflectROISlice(int sliceDirection, int sliceNumber, int axis, boolean vertical,
			boolean includePointsAndLines, boolean onlySelectedLines, boolean onlySelectedPoints) {
		if (includePointsAndLines) {
			poiManager.reflectSlicePOIs(sliceDirection, sliceNumber, vertical, axis, roiManager.getCurrentROI(), onlySelectedPoints);
			this.getLOIManagerMain().reflectSlice(axis, vertical, sliceNumber, roiManager.getCurrentROI(), onlySelectedLines);
		}
		roiManager.runReflectSlice(sliceNumber, sliceDirection, axis, vertical);
	}
	
	public void runScript(String scriptName) {
		// The script runs without interactive prompts, with this viewer as its target.
		ScriptManager.runScriptSilently(scriptName, mango, this);
	}
	
	/**
	 * A null roi returns an empty list. Otherwise there is one Analysis per timepoint, in
	 * timepoint order, and the timeseries is pointed at the roi first.
	 */
	public List<Analysis> runSeriesROI(ROI roi) {
		List<Analysis> stats = new ArrayList<Analysis>();
		
		if (roi != null) {
			timeseries.setCurrentROI(roi);
			
			int numTimepoints = getCurrentScreenVolume().getVolume().getNumTimepoints();
			
			for (int ctr = 0; ctr < numTimepoints; ctr++) {
				stats.add(roi.getStats(ctr));
			}
		}
		
		return stats;
	}
	
	public Analysis runSeriesStats() {
		Volume vol = getCurrentVolume();
		SeriesStatOp op = new SeriesStatOp(this, vol);
		
		// Runs on the calling thread, and the result is reported against the builder's volume.
		OperationBuilder<Analysis> builder = new OperationBuilder<Analysis>(this, op);
		Analysis analysis = builder.runSynchronously();
		operationFinished(analysis, builder.getVolume());
		
		return analysis;
	}
	
	/**
	 * Unlike the slice and volume variants, mask stats here depend on hasSelectedROIs() rather
	 * than on color being non-zero. Mask results follow the map's iteration order.
	 */
	public List<Analysis> runSeriesStatsROI(long color, boolean includePointsAndLines, boolean onlySelectedPoints,
			boolean onlySelectedLines) {
		List<Analysis> stats = new ArrayList<Analysis>();
		
		if (includePointsAndLines) {
			stats.addAll(this.runSeriesStatsROIPoints(onlySelectedPoints));
			stats.addAll(this.runSeriesStatsROILines(onlySelectedLines));
		}
		
		if (hasSelectedROIs()) {
			Volume vol = getCurrentVolume();
			SeriesStatROIOp op = new SeriesStatROIOp(this, vol, roiManager.getBuffer(), color, roiManager);
			
			OperationBuilder<Map<Long, Analysis>> builder = new OperationBuilder<Map<Long, Analysis>>(this, op);
			Map<Long, Analysis> results = builder.runSynchronously();
			operationFinished(results, vol);
			
			stats.addAll(new ArrayList<Analysis>(results.values()));
		}
		
		return stats;
	}
	
	/**
	 * When percentMax is set, threshold is a percent of the image maximum. The max/min is
	 * refreshed from the series range first, so the percent is taken against current values.
	 * Example: imageMax 2000 and threshold 25 give threshMin 500. Double.MAX_VALUE as the upper
	 * bound leaves no upper cutoff.
	 */
	public void runShrinkWrapROI(double threshold, long roiSelectedLong, int roicurrentROIindex, boolean percentMax,
			boolean seriesUsesDynamicThreshold) {
		double threshMin = threshold;
		if (percentMax) {
			Volume vol = getCurrentVolume();
			vol.updateMaxMin(vol.findRangeSeries());
			double imageMax = vol.getImageMax();
			threshMin = imageMax * (threshold / 100);
		}
		roiManager.runShrinkWrap3D(threshMin, Double.MAX_VALUE, getCurrentVolume(), true, roiSelectedLong,
				roicurrentROIindex, false, roiManager.isUsing4dROI(), seriesUsesDynamicThreshold);
	}
	
	/**
	 * -Double.MAX_VALUE (not Double.MIN_VALUE, which is the smallest positive double) with
	 * Double.MAX_VALUE lets every voxel value pass, so only the shape is wrapped.
	 */
	public void runShrinkWrapROI(long roiSelectedLong, int roicurrentROIindex) {
		roiManager.runShrinkWrap3D(-Double.MAX_VALUE, Double.MAX_VALUE, getCurrentVolume(), true, roiSelectedLong,
				roicurrentROIindex, false, roiManager.isUsing4dROI(), false);
	}
	
	public void runShrinkWrapROIAllSlices(double threshold, int sliceDirection, long roiSelectedLong,
			int roicurrentROIindex, boolean percentMax, boolean seriesUsesDynamicThreshold) {
		double threshMin = threshold;
		if (percentMax) {
			Volume vol = getCurrentVolume();
			vol.updateMaxMin(vol.findRangeSeries());
			double imageMax = vol.getImageMax();
			threshMin = imageMax * (threshold / 100);
		}
		// A slice index of -1 makes shrinkWrap2D work on every slice along sliceDirection.
		roiManager.shrinkWrap2D(-1, sliceDirection, threshMin, Double.MAX_VALUE, true, roiSelectedLong,
				roicurrentROIindex, false, roiManager.isUsing4dROI(), seriesUsesDynamicThreshold, true);
	}
	
	public void runShrinkWrapROIAllSlices(int sliceDirection, long roiSelectedLong, int roicurrentROIindex) {
		roiManager.shrinkWrap2D(-1, sliceDirection, -Double.MAX_VALUE, Double.MAX_VALUE, true, roiSelectedLong,
				roicurrentROIindex, false, roiManager.isUsing4dROI(), false, true);
	}
	
	public void runShrinkWrapROISlice(double threshold, int sliceDirection, int sliceNumber, long roiSelectedLong,
			int roicurrentROIindex, boolean percentMax, boolean seriesUsesDynamicThreshold) {
		double threshMin = threshold;
		if (percentMax) {
			Volume vol = getCurrentVolume();
			vol.updateMaxMin(vol.findRangeSeries());
			double imageMax = vol.getImageMax();
			threshMin = imageMax * (threshold / 100);
		}
		roiManager.shrinkWrap2D(sliceNumber, sliceDirection, threshMin, Double.MAX_VALUE, true, roiSelectedLong,
				roicurrentROIindex, false, roiManager.isUsing4dROI(), seriesUsesDynamicThreshold, true);
	}
	
	public void runShrinkWrapROISlice(int sliceDirection, int sliceNumber, long roiSelectedLong, int roicurrentROIindex) {
		roiManager.shrinkWrap2D(sliceNumber, sliceDirection, -Double.MAX_VALUE, Double.MAX_VALUE, true, roiSelectedLong,
				roicurrentROIindex, false, roiManager.isUsing4dROI(), false, true);
	}
	
	/**
	 * The slice is fixed on one axis, and ImageBounds takes xMin, xMax, yMin, yMax, zMin, zMax.
	 * Direction 0 fixes Z, 1 fixes Y, and any other value fixes X. Example: a 256x256 volume with
	 * direction 0 and slice 40 gives x 0..255, y 0..255, z 40..40.
	 */
	public Analysis runSliceStats(int sliceDirection, int sliceNumber) {
		Volume vol = getCurrentVolume();
		SliceStatOp op = new SliceStatOp(this, vol);
		
		Analysis stat = null;
		
		if (sliceDirection == 0) {
			// Bounds come from the volume field's dimensions, while the op runs on
			// getCurrentVolume().
			stat = op.process(new ImageBounds(0, volume.getXDim() - 1, 0, volume.getYDim() - 1, sliceNumber,
					sliceNumber));
		} else if (sliceDirection == 1) {
			stat = op.process(new ImageBounds(0, volume.getXDim() - 1, sliceNumber, sliceNumber, 0, volume.getZDim() - 1));
		} else {
			stat = op.process(new ImageBounds(sliceNumber, sliceNumber, 0, volume.getYDim() - 1, 0, volume.getZDim() - 1));
		}
		
		// The op's result is reported only when it is non-null, and it is returned either way.
		if (stat != null) {
			operationFinished(stat, vol);
		}
		
		return stat;
	}
	
	/**
	 * Point and line stats come first in the list, followed by mask stats. A color of 0 skips the
	 * mask part. The slice axis mapping matches runSliceStats.
	 */
	public List<Analysis> runSliceStatsROI(int sliceDirection, int sliceNumber, long color,
			boolean includePointsAndLines, boolean onlySelectedPoints, boolean onlySelectedLines) {
		List<Analysis> stats = new ArrayList<Analysis>();
		
		int sliceStatsDirection = sliceDirection;
		int sliceStatsCurrentSlice = sliceNumber;
		
		if (includePointsAndLines) {
			stats.addAll(this.runSliceStatsROIPoints(sliceStatsDirection, sliceStatsCurrentSlice, onlySelectedPoints));
			stats.addAll(this.runSliceStatsROILines(sliceStatsDirection, sliceStatsCurrentSlice, onlySelectedLines));
		}
		
		// The op is run directly on the bounds, not through an OperationBuilder.
		if (color != 0) {
			Volume vol = getCurrentVolume();
			Map<Long, Analysis> results = null;
			
			SliceStatROIOp op = new SliceStatROIOp(this, vol, roiManager.getBuffer(), color, roiManager);
			
			if (sliceStatsDirection == 0) {
				results = op.process(new ImageBounds(0, volume.getXDim() - 1, 0, volume.getYDim() - 1,
						sliceStatsCurrentSlice, sliceStatsCurrentSlice));
			} else if (sliceStatsDirection == 1) {
				results = op.process(new ImageBounds(0, volume.getXDim() - 1, sliceStatsCurrentSlice,
						sliceStatsCurrentSlice, 0, volume.getZDim() - 1));
			} else {
				results = op.process(new ImageBounds(sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0,
						volume.getYDim() - 1, 0, volume.getZDim() - 1));
			}
			
			stats.addAll(new ArrayList<Analysis>(results.values()));
			
			operationFinished(results, vol);
		}
		
		return stats;
	}
	
	/**
	 * The clipboard undo is reset and the action is recorded for every ROI type, but only an
	 * LOIShape is smoothed.
	 */
	public void runSmooth(ROI roi) {
		resetAllClipboardsUndo();
		
		recordAction("runSmooth", new String[] { getScriptObjectName() + ".roiData.allROIs" }, true);
		
		if (roi instanceof LOIShape) {
			this.smoothLOI((LOIShape) roi);
		}
		updateViewer();
	}
	
	/**
	 * Stats are for the current series point. The cast requires getStats to return an
	 * AnalysisImpl, or a ClassCastException follows.
	 */
	public Analysis runStat(ROI roi) {
		
		recordAction("runStat", new String[] { getScriptObjectName() + ".roiData.allROIs" }, true);
		
		Analysis stats = roi.getStats(this.getCurrentVolume().getCurrentSeriesPoint());
		
		List<AnalysisImpl> list = new ArrayList<AnalysisImpl>();
		list.add((AnalysisImpl) stats);
		
		operationFinished(list, getCurrentVolume());
		
		return stats;
	}
	
	@Override
	public void runThresholdToConvexHullROI(double threshold, boolean percentMax, boolean excludeZero, boolean isSeries,
			boolean isDynamicThreshold) {
		double threshMin = threshold;
		if (percentMax) {
			Volume vol = getCurrentVolume();
			vol.updateMaxMin(vol.findRangeSeries());
			double imageMax = vol.getImageMax();
			threshMin = imageMax * (threshold / 100);
		}
		roiManager.runConvexHull(threshMin, Double.MAX_VALUE, excludeZero, false, 0, 0, false, isSeries,
				isDynamicThreshold);
	}
	
	public void runThresholdToConvexHullROISlice(double threshold, int sliceDirection, int sliceNum, boolean percentMax,
			boolean excludeZero, boolean isSeries, boolean isDynamicThreshold) {
		double threshMin = threshold;
		if (percentMax) {
			Volume vol = getCurrentVolume();
			vol.updateMaxMin(vol.findRangeSeries());
			double imageMax = vol.getImageMax();
			threshMin = imageMax * (threshold / 100);
		}
		roiManager.runConvexHullROI(sliceNum, sliceDirection, threshMin, Double.MAX_VALUE, excludeZero, false, 0, 0,
				false, isSeries, isDynamicThreshold);
	}
	
	@Override
	public boolean runThresholdToROI(double threshold, boolean percentMax, boolean excludeZero, boolean makeSeriesROI,
			boolean seriesUsesDynamicThreshold) {
		double threshMin = threshold;
		if (percentMax) {
			Volume vol = getCurrentVolume();
			vol.updateMaxMin(vol.findRangeSeries());
			double imageMax = vol.getImageMax();
			threshMin = imageMax * (threshold / 100);
		}
		// The buffer is switched to series or single-volume mode before thresholding, so the new
		// ROI lands in a buffer of the matching shape.
		roiManager.updateROIBufferSeries(makeSeriesROI);
		return roiManager.runThresholdROI(threshMin, excludeZero, makeSeriesROI, seriesUsesDynamicThreshold);
	}
	
	public boolean runThresholdToROISlice(double threshold, int sliceDirection, int sliceNumber, boolean percentMax,
			boolean excludeZero, boolean makeSeriesROI, boolean seriesUsesDynamicThreshold) {
		double threshMin = threshold;
		if (percentMax) {
			Volume vol = getCurrentVolume();
			vol.updateMaxMin(vol.findRangeSeries());
			double imageMax = vol.getImageMax();
			threshMin = imageMax * (threshold / 100);
		}
		roiManager.updateROIBufferSeries(makeSeriesROI);
		return roiManager.runThresholdROI(sliceNumber, sliceDirection, threshMin, excludeZero, makeSeriesROI,
				seriesUsesDynamicThreshold);
	}
	
	@Override
	public boolean runThresholdToShrinkWrapROI(double threshold, boolean percentMax, boolean excludeZero,
			boolean isSeries, boolean isDynamicThreshold) {
		double threshMin = threshold;
		if (percentMax) {
			Volume vol = getCurrentVolume();
			vol.updateMaxMin(vol.findRangeSeries());
			double imageMax = vol.getImageMax();
			threshMin = imageMax * (threshold / 100);
		}
		return roiManager.runShrinkWrap3D(threshMin, Double.MAX_VALUE, getCurrentVolume(), false,
				roiManager.getBuffer().getSelected(), roiManager.getCurrentROI(), excludeZero, isSeries,
				isDynamicThreshold);
	}
	
	@Override
	public boolean runThresholdToShrinkWrapROIAllSlices(double threshold, int sliceDirection, boolean percentMax,
			boolean excludeZero, boolean isSeries, boolean isDynamicThreshold) {
		double threshMin = threshold;
		if (percentMax) {
			Volume vol = getCurrentVolume();
			vol.updateMaxMin(vol.findRangeSeries());
			double imageMax = vol.getImageMax();
			threshMin = imageMax * (threshold / 100);
		}
		return roiManager.shrinkWrap2D(-1, sliceDirection, threshMin, Double.MAX_VALUE,
				false, roiManager.getBuffer().getSelected(), roiManager.getCurrentROI(), excludeZero, isSeries,
				isDynamicThreshold, true);
	}
	
	public boolean runThresholdToShrinkWrapROISlice(double threshold, int sliceDirection, int sliceNumber,
			boolean percentMax, boolean excludeZero, boolean isSeries, boolean isDynamicThreshold) {
		double threshMin = threshold;
		if (percentMax) {
			Volume vol = getCurrentVolume();
			vol.updateMaxMin(vol.findRangeSeries());
			double imageMax = vol.getImageMax();
			threshMin = imageMax * (threshold / 100);
		}
		return roiManager.shrinkWrap2D(sliceNumber, sliceDirection, threshMin, Double.MAX_VALUE, false,
				roiManager.getBuffer().getSelected(), roiManager.getCurrentROI(), excludeZero, isSeries,
				isDynamicThreshold, true);
	}
	
	public Analysis runVolumeStats() {
		Volume vol = getCurrentVolume();
		VolumeStatOp op = new VolumeStatOp(this, vol);
		
		OperationBuilder<Analysis> builder = new OperationBuilder<Analysis>(this, op);
		Analysis analysis = builder.runSynchronously();
		operationFinished(analysis, builder.getVolume());
		
		return analysis;
	}
	
	public List<Analysis> runVolumeStatsROI(long color, boolean includePointsAndLines, boolean onlySelectedPoints,
			boolean onlySelectedLines) {
		List<Analysis> stats = new ArrayList<Analysis>();
		
		if (includePointsAndLines) {
			stats.addAll(this.runVolumeStatsROIPoints(onlySelectedPoints));
			stats.addAll(this.runVolumeStatsROILines(onlySelectedLines));
		}
		
		if (color != 0) {
			Volume vol = getCurrentVolume();
			VolumeStatROIOp op = new VolumeStatROIOp(this, vol, roiManager.getBuffer(), color, roiManager);
			
			OperationBuilder<Map<Long, Analysis>> builder = new OperationBuilder<Map<Long, Analysis>>(this, op);
			Map<Long, Analysis> results = builder.runSynchronously();
			operationFinished(results, vol);
			
			stats.addAll(new ArrayList<Analysis>(results.values()));
		}
		
		return stats;
	}
	
	/**
	 * Nothing happens when canBeSaved() is false.
	 */
	public void save() {
		
		if (canBeSaved()) {
			saveViewer(true);
			
		}
		
	}
	
	public void saveAs(String saveLocation, String headerFormat, int datatype, int numBytes, boolean littleEndian,
			boolean compress, int xMin, int xMax, int yMin, int yMax, int zMin, int zMax, int tMin, int tMax,
			double xSize, double ySize, double zSize, double tSize, String orientation, boolean applyTransform,
			boolean applyOverlay, boolean overlayThreshold, boolean overlayMix, int interpolation,
			boolean applyDataScales, boolean fitPrecision, boolean maintainZero) {
		// Both options depend on the base volume's max/min, so it is recomputed from the series
		// range before saving.
		if (fitPrecision || overlayThreshold) {
			ScreenVolume sv = getBaseScreenVolume();
			sv.getVolume().updateMaxMin(sv.getVolume().findRangeSeries());
		}
		
		ImageBounds ib = new ImageBounds(xMin, xMax, yMin, yMax, zMin, zMax);
		// The time range is not part of the constructor and must be set separately.
		ib.setRangeT(tMin, tMax);
		
		// Overlay index is passed as index + 1, and 0 means no overlay. Interpolation 0, 1 and 2
		// each set one flag, and any other value sets none. Bits per value are numBytes * 8, so 2
		// bytes gives 16.
		saveImageAs(new File(saveLocation), applyTransform ? 1 : 0, applyOverlay ? getCurrentOverlayIndex() + 1 : 0,
				orientation, new ImageType(numBytes, datatype, numBytes * 8, littleEndian), headerFormat,
				applyDataScales, interpolation == 0, interpolation == 1, interpolation == 2, overlayThreshold,
				overlayMix, compress, fitPrecision, maintainZero, ib, xSize, ySize, zSize, tSize, true);
	}
	
	/**
	 * The suggested name drops everything from the first dot and then adds extension as given, so
	 * extension must carry its own dot. Example: "brain.nii.gz" with ".txt" gives "brain.txt", and
	 * "brain" gives "brain.txt".
	 */
	public void saveFile(String text, String extension) {
		File oldFile = getLoadedFile();
		String fileName = oldFile.getName();
		File selectedFile = null;
		
		File startFile = null;
		if (fileName.indexOf('.') != -1) {
			startFile = new File(oldFile.getParent(), fileName.substring(0, fileName.indexOf('.')) + extension);
		} else {
			startFile = new File(oldFile.getParent(), fileName + extension);
		}
		
		selectedFile = mango.makeSaveFileChooser(getSaveDirectory(), startFile.getName());
		
		// A null result, the chooser being cancelled, writes nothing.
		if (selectedFile != null) {
			PrintWriter writer = null;
			try {
				writer = new PrintWriter(new BufferedWriter(new FileWriter(selectedFile)));
				
				writer.println(text);
			} catch (IOException ex) {
				showErrorDialog("Problem writing file!", "File Write Error");
			} finally {
				if (writer != null) { // make sure it is closed
					writer.close();
				}
			}
		}
	}
}
