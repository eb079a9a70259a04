package edu.garsalio.ric.mango.viewerslice;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.dialogs.script.ScriptUtils;
import edu.garsalio.ric.mango.viewerprojection.window.ProjectionFrame;
import edu.garsalio.ric.mango.viewerslice.components.labeleditor.SeriesLabelEditorUser;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.overlay.ClusterAnalysisTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.crosssection.Crosssection;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations.LogicalOpListener;
import edu.garsalio.ric.mango.viewerslice.dialogs.series.Timeseries;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenSlice;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewerslice.window.ViewerFrame;
import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.window.Toolbox;
import edu.garsalio.ric.roi.MetadataUser;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.ROILabelUser;
import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboardUser;
import edu.garsalio.ric.roi.mask.manager.ROIListener;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.roi.mask.manager.ROIUser;
import edu.garsalio.ric.roi.points.PointListener;
import edu.garsalio.ric.roi.points.PointUser;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.Histogram;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.operations.OperationBuilder;
import edu.garsalio.ric.volume.operations.OperationListener;
import edu.garsalio.ric.volume.operations.calculation.ImageCalcExpression;
import edu.garsalio.ric.volume.operations.calculation.ImageCalcExpressionImpl;
import edu.garsalio.ric.volume.operations.stats.SeriesStatOp;
import edu.garsalio.ric.volume.operations.stats.SeriesStatROIOp;
import edu.garsalio.ric.volume.operations.stats.SliceStatOp;
import edu.garsalio.ric.volume.operations.stats.SliceStatROIOp;
import edu.garsalio.ric.volume.operations.stats.VolumeStatOp;
import edu.garsalio.ric.volume.operations.stats.VolumeStatROIOp;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import java.util.Map;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * Renders one or more slices of a 3D volume.
 */
@SuppressWarnings("serial")
public class SliceViewer extends JPanel implements Capturable, DropTargetListener, KeyListener, LabelListener, LineListener, LineUser, MetadataUser, OperationListener, PointListener, PointUser, ROIClipboardUser, ROILabelUser, ROIListener, ROIUser, Recordable, SeriesLabelEditorUser, LogicalOpListener, SurfaceIOListener, ViewerController, VolumeListener, VolumeManager, VolumeUser
{
	//GUI components
	private ViewerFrame	   frame;
	
	private ClusterAnalysisTool clusterAnalysis;
	private Crosssection	   crosssection;
	private Mango			   mango;
	private ProjectionFrame	   projection;
	private ROIManager			   roiManager;
	private ScreenSlice		   axialImage;
	private ScreenSlice		   coronalImage;
	private ScreenSlice		   sagittalImage;
	private SurfaceViewer	   surfaceRender;
	private Timeseries		   timeseries;
	private Toolbox			   toolBox;
	private Volume			   volume;
	protected ScreenSlice	   mainImage;
	
	/**
	 * Display the previous slice along the given direction.
	 * @param sliceTypeVal	Direction to decrement (0 axial, 1 coronal, 2 sagittal, 3 time), or -1 for the main slice direction.
	 */
	public boolean decrementSlice(int sliceTypeVal)
	{
		// A value of -1 stands for the main slice direction. It is recorded as a script expression
		// rather than the resolved number, so a replayed script follows whatever the main
		// direction is at replay time.
		int sliceType = sliceTypeVal;
		
		if(sliceTypeVal == -1)
		{
			sliceType = getMainSliceDirection();
			
			recordAction("decrement", new String[]{ getScriptObjectName() + ".sliceDirection" });
		}
		else
			recordAction("decrement", new String[]{ String.valueOf(sliceType) });
	
		boolean didIncrement = false;
		// These three flags are read once, before any timepoint changes, and decide which series
		// the time step moves.
		boolean hasBaseImageTimeseries = getScreenVolume().getVolume().getNumTimepoints() > 1;
		boolean hasOverlayTimeseries = hasOverlayTimeseries();
		boolean baseImageIsCurrent = getScreenVolume() == getCurrentScreenVolume();
		
		// Direction 3 is time. Every time step is handled in this branch.
		if(sliceType == 3)
		{
			// Disabled navigation blocks only time steps. Spatial slices still move, and this
			// early return skips the mouse label refresh at the end.
			if(isNavigationDisabled())
				return false;
			
			// The base image's series takes precedence only when it is the current volume and has
			// more than one timepoint. Otherwise the topmost overlay series drives the step.
			if(baseImageIsCurrent && hasBaseImageTimeseries)
			{
				// Stepping stops at timepoint 0 and never wraps around. Because the base image is
				// current here, the timepoint checked and the one decremented are the same.
				if(didIncrement = getCurrentScreenVolume().getVolume().getCurrentTimepoint() > 0)
				{
					getScreenVolume().getVolume().setCurrentTimepoint(getScreenVolume().getVolume().getCurrentTimepoint() - 1);
					updateSyncSeries();
				}
			}
			else if(hasOverlayTimeseries)
			{
				// Reached only when an overlay series exists. The other overlay series are then
				// reconciled to this one.
				ScreenVolume refTimeseries = findTopOverlayTimeseries();
				
				if(didIncrement = refTimeseries.getVolume().getCurrentTimepoint() > 0)
				{
					refTimeseries.getVolume().setCurrentTimepoint(refTimeseries.getVolume().getCurrentTimepoint() - 1);
					reconcileOverlayTimeseries(refTimeseries);
				}
			}
			
			if(didIncrement)
			{
				// Time steps pass 0 as the increment, unlike the -1 passed for spatial slices.
				toolBox.setMouseLabelInfoIncrement(3, 0);
				
				// Each dependent window is refreshed only when it is open, meaning its frame is
				// non-null.
				if(frame != null)
					updateWindowTitle();
				if(crosssection.getParentFrame() != null)
					crosssection.updateCrosssection();
				if(timeseries.getParentFrame() != null)
					timeseries.setCurrentIndex(getCurrentScreenVolume().getVolume().getCurrentTimepoint());
				if(clusterAnalysis != null)
					clusterAnalysis.overlayTimepointChanged();

				// Images are forced and redrawn before the surface is recoloured for the new
				// timepoint.
				forceImageUpdate();
				updateScreenSlices();
				updateSurface();
				updateSurfaceColorAtTimepoint();
				
				// ROI slices are rebuilt on a time step only while four-dimensional ROIs are in
				// use.
				if(roiManager.isUsing4dROI())
				{
					updateROISlices();
				}
			}

		}
		else
		{
			if(sliceType == 0)
			{
				// A shape being dragged is updated before the slice moves away from it.
				if(axialImage.isDragging())
					axialImage.updateSetShape();
				// Returns false at the first slice. In that case the other views' crosshairs are
				// left as they were.
				if(didIncrement = axialImage.decrementCurrentSlice())
				{
					// The two other views follow the new slice. For example, stepping axial from
					// 10 to 9 sets coronal's and sagittal's second crosshair coordinate to 9.
					coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, false, true);
					sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, false, true);
					
					toolBox.setMouseLabelInfoIncrement(sliceType, -1);
				}
			}
			else if(sliceType == 1)
			{
				if(coronalImage.isDragging())
					coronalImage.updateSetShape();
				if(didIncrement = coronalImage.decrementCurrentSlice())
				{
					axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice(), true, false, true);
					sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, false, true);
					
					toolBox.setMouseLabelInfoIncrement(sliceType, -1);
				}
			}
			else if(sliceType == 2)
			{
				if(sagittalImage.isDragging())
					sagittalImage.updateSetShape();
				if(didIncrement = sagittalImage.decrementCurrentSlice())
				{
					axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice(), true, false, true);
					coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, false, true);
					
					toolBox.setMouseLabelInfoIncrement(sliceType, -1);
				}
			}
			else if(sliceType == 3)
			{
				if(didIncrement = volume.getCurrentTimepoint() > 0)
				{
					setCurrentTimepoint(volume.getCurrentTimepoint() - 1, volume);
	
					if(crosssection.getParentFrame() != null)
						crosssection.updateCrosssection();
				}
			}
			
			// Surface and sync updates run even when no slice moved.
			updateSurface();
			updateSync();
		}

		toolBox.updateMouseLabelInfo();
		
		// False when nothing changed: first slice, timepoint 0, or navigation disabled.
		return didIncrement;
	}
	
	/**
	 * Delete the active poly line, the edited line point, or clear the current selection.
	 */
	public void deleteAction(boolean sameThread)
	{
		// The same menu action is recorded whichever branch below actually runs.
		recordAction("selectMenuOption", new String[]{ ScriptUtils.convertString("Delete") });
		
		// Order of precedence: an active poly line first, then a line point being edited, and only
		// then the selection.
		if(hasActivePolyLine())
			clearPolyLine();
		else if(isEditingLOI())
			deleteLOIPoint();
		else
			doClear(sameThread);
	}

	/**
	 * Delete a specific ROI
	 * @param roi ROI to delete
	 */
	public void deleteROI(ROI roi)
	{
		doDeleteROI(roi, true);
	}
	
	/**
	 * Deselect all points, lines and regions of interest.
	 */
	public void deselectAll()
	{
		recordAction("selectMenuOption", new String[]{ ScriptUtils.convertString("Deselect All") });
		
		deselectAllPOIs();
		deselectAllLOIs();
		deselectAllROIs();
		
		// Menus are refreshed because their enabled state depends on what is selected.
		mango.updateMenus();
	    repaint();
	}
	
	/** 
	 * Closes this viewer, notifying listeners and cleaning up.
	 */
	@Override
	public void disposeVolumeManager()
	{
		// The closing flag is set before listeners are notified, so they already see this viewer
		// as closing. Cleanup runs last.
		setClosing(true);
		notifyAllListenersOfClosing();
		cleanUp();
	}
	
	public void doActionAllSliceStats()
	{
		recordAction("runAllSliceStats", new String[]{ getScriptSliceDirection(getMainSliceDirection()) });
		
		SliceStatOp op = new SliceStatOp(this, getCurrentVolume());
		op.calculateAllSliceStatsAsync(mainImage.getSliceDirection(), this);
	}
	
	public void doActionAllSliceStatsROI()
	{
		// The direction is captured once so the recorded script and the run use the same value.
		int sliceStatsDirection = mainImage.getSliceDirection();
		
		recordAction("runAllSliceStatsROI", new String[]{ getScriptSliceDirection(sliceStatsDirection), getScriptObjectName() + ".roiData.selectedMask", "True", "True", "True" }, true);
		// Point and line stats run even when no mask ROI is selected. The mask op runs only when
		// one is.
		runAllSliceStatsROIPoints(sliceStatsDirection, true);
		runAllSliceStatsROILines(sliceStatsDirection, true);
		
		if(hasSelectedROIs())
		{
			SliceStatROIOp op = new SliceStatROIOp(this, getCurrentVolume(), roiManager.getBuffer(), roiManager.getBuffer().getSelected(), roiManager);
			op.calculateAllSliceStatsAsync(sliceStatsDirection, this);
		}
	}
	
	public void doActionAllVolumeStats()
	{
		recordAction("runAllVolumeStats");
		
		VolumeStatOp op = new VolumeStatOp(this, getCurrentVolume());
		op.calculateAllVolumesStatsAsync(this);
	}
	
	public void doActionAllVolumeStatsROI()
	{
		recordAction("runAllVolumeStatsROI", new String[]{ getScriptObjectName() + ".roiData.selectedMask", "True", "True", "True" }, true);
		runAllVolumeStatsROIPoints(true);
		runAllVolumeStatsROILines(true);
		
		if(hasSelectedROIs())
		{
			VolumeStatROIOp op = new VolumeStatROIOp(this, getCurrentVolume(), roiManager.getBuffer(), roiManager.getBuffer().getSelected(), roiManager);
			op.calculateAllVolumesStatsAsync(this);
		}
	}
	
	public void doActionCalculation(String input, int selectionArea, boolean outputNewImage, boolean allSeriesPoints, boolean roiSlicesOnly)
	{
		// The expression is wrapped in quotes so it replays as a single string argument.
		recordAction("runOperation", new String[] { "\"" + input + "\"", String.valueOf(selectionArea), (outputNewImage ? "True" : "False"), (allSeriesPoints ? "True" : "False"), (roiSlicesOnly ? "True" : "False") });
		
		ImageCalcExpression expression = new ImageCalcExpressionImpl(input, this, selectionArea, allSeriesPoints, roiSlicesOnly);
		
		// True opens the result in a new viewer. False applies the expression to this viewer's
		// image.
		if(outputNewImage)
			mango.addViewer(expression, true);
		else
			doOperationImage(expression, true);
	}
	
	public void doActionHistogramGenerateROIs(final Histogram histogram, final boolean useBounds)
	{
		// Histogram ROI generation runs off the calling thread. The script action is recorded from
		// this worker thread.
		Thread workThread = new Thread(new Runnable()
		{
			public void run()
			{
				// The progress bar is shown only in multi-slice mode, where the whole volume is
				// processed rather than one slice.
				if(isMultiSliceMode())
					startIndeterminateProgressBar();
				
				if(isMultiSliceMode())
				{
					// useBounds limits generation to the available ROI mask.
					if(useBounds)
					{
						recordAction("runGenerateHistogramWithinROI", new String[]{ getScriptObjectName() + ".histogramAnalysis", getScriptObjectName() + ".roiData.availableMask" }, true);
						runGenerateHistogramWithinROI(histogram, roiManager.getAvailableMask());
					}
					else
					{
						recordAction("runGenerateHistogramROI", new String[]{ getScriptObjectName() + ".histogramAnalysis" });
						runGenerateHistogramROI(histogram);
					}
				}
				else
				{
					if(useBounds)
					{
						recordAction("runGenerateHistogramWithinROISlice", new String[]{ getScriptSliceDirection(getMainSliceDirection()), getScriptSliceNumber(getMainSliceNumber()), getScriptObjectName() + ".histogramAnalysis", getScriptObjectName() + ".roiData.availableMask" }, true);
						runGenerateHistogramWithinROISlice(getMainSliceDirection(), getMainSliceNumber(), histogram, roiManager.getAvailableMask());
					}
					else
					{
						recordAction("runGenerateHistogramROISlice", new String[]{ getScriptSliceDirection(getMainSliceDirection()), getScriptSliceNumber(getMainSliceNumber()), getScriptObjectName() + ".histogramAnalysis" }, true);
						runGenerateHistogramROISlice(getMainSliceDirection(), getMainSliceNumber(), histogram);
					}
				}
				
				if(isMultiSliceMode())
					endIndeterminateProgressBar();
			}
		});
		workThread.start();
	}
	
	/**
	 * Run the selected statistic on the current slice.
	 */
	public void doActionSliceStats()
	{
		int sliceStatsDirection = mainImage.getSliceDirection();
		int sliceStatsCurrentSlice = mainImage.getCurrentSlice();
		
		recordAction("runSliceStats", new String[]{ getScriptSliceDirection(sliceStatsDirection), getScriptSliceNumber(sliceStatsCurrentSlice) });
		
		Volume vol = getCurrentVolume();
		SliceStatOp op = new SliceStatOp(this, vol);
		Analysis stat = null;
		
		// ImageBounds takes min/max pairs for x, y and z, and the current slice pins one pair. For
		// example, axial slice 12 of a 256x256x60 volume gives ImageBounds(0,255,0,255,12,12). Any
		// direction other than 0 or 1 is treated as sagittal.
		if(sliceStatsDirection == 0)
			stat = op.process(new ImageBounds(0, volume.getXDim() - 1, 0, volume.getYDim() - 1, sliceStatsCurrentSlice, sliceStatsCurrentSlice));
		else if(sliceStatsDirection == 1)
			stat = op.process(new ImageBounds(0, volume.getXDim() - 1, sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volume.getZDim() - 1));
		else
			stat = op.process(new ImageBounds(sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volume.getYDim() - 1, 0, volume.getZDim() - 1));
		
		// A null result reports nothing.
		if(stat != null)
			operationFinished(stat, vol);
	}
	
	/**
	 * Run the selected statistic on all regions of interest in the current slice.
	 */
	public void doActionSliceStatsROI()
	{
		int sliceStatsDirection = mainImage.getSliceDirection();
		int sliceStatsCurrentSlice = mainImage.getCurrentSlice();
		
		recordAction("runSliceStatsROI", new String[]{ getScriptSliceDirection(sliceStatsDirection), getScriptSliceNumber(sliceStatsCurrentSlice), getScriptObjectName() + ".roiData.selectedMask", "True", "True", "True" });
		runSliceStatsROIPoints(sliceStatsDirection, sliceStatsCurrentSlice, true);
		runSliceStatsROILines(sliceStatsDirection, sliceStatsCurrentSlice, true);
		
		if(hasSelectedROIs())
		{	
			Volume vol = getCurrentVolume();
			SliceStatROIOp op = new SliceStatROIOp(this, vol, roiManager.getBuffer(), roiManager.getBuffer().getSelected(), roiManager);
			Map<Long, Analysis> results = null;
			
			if(sliceStatsDirection == 0)
				results = op.process(new ImageBounds(0, volume.getXDim() - 1, 0, volume.getYDim() - 1, sliceStatsCurrentSlice, sliceStatsCurrentSlice));
			else if(sliceStatsDirection == 1)
				results = op.process(new ImageBounds(0, volume.getXDim() - 1, sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volume.getZDim() - 1));
			else
				results = op.process(new ImageBounds(sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volume.getYDim() - 1, 0, volume.getZDim() - 1));
			
			operationFinished(results, vol);
		}
	}
	
	public void doActionTimeseriesStats()
	{
		recordAction("runSeriesStats");
		
		Volume vol = getCurrentVolume();
		SeriesStatOp op = new SeriesStatOp(this, vol);
		OperationBuilder<Analysis> builder = new OperationBuilder<Analysis>(this, op);
		// Runs in the background. This viewer receives the result as the operation listener.
		builder.runAsynchronously(this);
	}
	
	public void doActionTimeseriesStatsROI()
	{
		recordAction("runSeriesStatsROI", new String[]{ getScriptObjectName() + ".roiData.selectedMask", "True", "True", "True" });
		runSeriesStatsROIPoints(true);
		runSeriesStatsROILines(true);
		
		if(hasSelectedROIs())
		{
			SeriesStatROIOp op = new SeriesStatROIOp(this, getCurrentVolume(), roiManager.getBuffer(), roiManager.getBuffer().getSelected(), roiManager);
			OperationBuilder<Map<Long, Analysis>> builder = new OperationBuilder<Map<Long, Analysis>>(this, op);
			builder.runAsynchronously(this);
		}
	}
	
	public void doActionVolumeStats()
	{
		recordAction("runVolumeStats");
		
		Volume vol = getCurrentVolume();
		VolumeStatOp op = new VolumeStatOp(this, vol);
		OperationBuilder<Analysis> builder = new OperationBuilder<Analysis>(this, op);
		builder.runAsynchronously(this);
	}
	
	public void doActionVolumeStatsROI()
	{
		recordAction("runVolumeStatsROI", new String[]{ getScriptObjectName() + ".roiData.selectedMask", "True", "True", "True" });
		runVolumeStatsROIPoints(true);
		runVolumeStatsROILines(true);
		
		if(hasSelectedROIs())
		{
			VolumeStatROIOp op = new VolumeStatROIOp(this, getCurrentVolume(), roiManager.getBuffer(), roiManager.getBuffer().getSelected(), roiManager);
			OperationBuilder<Map<Long, Analysis>> builder = new OperationBuilder<Map<Long, Analysis>>(this, op);
			builder.runAsynchronously(this);
		}
	}
	
	public void doAddMoreROIColors()
	{
		recordAction("addMoreROIColors");
		
		// The colour increase runs on a worker thread. The picker is then shown back on the event
		// thread.
		startIndeterminateProgressBar();
		
		Thread workThread = new Thread(new Runnable()
		{
			public void run()
			{ 
				roiManager.increaseColors();
				
				SwingWidgetUtilities.invokeLaterSafely(new Runnable()
				{
					public void run()
					{
						toolBox.showROIColorPicker();
					}
				});
			}
		});
		workThread.start();
	}
	
	public void doClickMenuItem(String name)
	{
		// Lookup order is the viewer menu, then the surface window, then the projection window,
		// and the first match wins. A name found nowhere only logs a warning.
		JMenuItem mi = getViewerFrame().getViewerMenu().getMenuItem(name);

		if(mi == null && surfaceRender != null)
			mi = surfaceRender.getFrame().getMenuItem(name);
		
		if(mi == null && projection != null)
			mi = projection.getMenuItem(name);

		if(mi != null)
			mi.doClick();
		else
			AppLogger.warn("Could not find that menu item!");
	}
}
