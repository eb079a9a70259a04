package edu.garsalio.ric.mango.viewerslice;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.components.focusableoptionpane.MangoFocusableOptionPane;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.viewerslice.components.labeleditor.SeriesLabelEditorUser;
import edu.garsalio.ric.mango.viewerslice.dialogs.crosssection.Crosssection;
import edu.garsalio.ric.mango.viewerslice.dialogs.histogram.HistogramPanel;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations.LogicalOpListener;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.TimepointSelectionDialog;
import edu.garsalio.ric.mango.viewerslice.dialogs.roiinspector.ROIInspectorTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.series.Timeseries;
import edu.garsalio.ric.mango.viewerslice.dialogs.series.TimeseriesTool;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManager;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenSlice;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewerslice.screen.lut.LookupTableManager;
import edu.garsalio.ric.mango.viewerslice.window.ViewerFrame;
import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.window.Toolbox;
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
import edu.garsalio.ric.roi.points.PointListener;
import edu.garsalio.ric.roi.points.PointUser;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Coordinate4D;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.ReadableHeader;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeIOException;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.WritableHeader;
import edu.garsalio.ric.volume.operations.OperationListener;
import edu.garsalio.ric.volume.operations.stats.PointStatROIOp;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import javax.swing.JPanel;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

public class SliceViewer extends JPanel implements Capturable, DropTargetListener, KeyListener,
		LabelListener, LineListener, LineUser, MetadataUser, OperationListener, PointListener,
		PointUser, ROIClipboardUser, ROILabelUser, ROIListener, ROIUser,
		Recordable, SeriesLabelEditorUser, LogicalOpListener,
		SurfaceIOListener, ViewerController, VolumeListener, VolumeManager, VolumeUser
{
	protected ScreenSlice mainImage;
	
	//Components
	private Crosssection crosssection;
	private HistogramPanel histogram;
	private LOIManager loiManagerAxial;
	private LOIManager loiManagerCoronal;
	private LOIManager loiManagerSagittal;
	private Mango mango;
	private OverlayManager overlayManager;
	private POIManager poiManager;
	private ROIInspectorTool roiInspector;
	private ROIManager roiManager;
	private ScreenSlice axialImage;
	private ScreenSlice coronalImage;	
	private ScreenSlice sagittalImage;
	private ScreenVolume baseScreenVolume;
	private ScreenVolume currentScreenVolume;
	private SurfaceViewer surfaceRender;
	private Timeseries timeseries;
	private Toolbox toolBox;
	private URI loadedURI;
	private ViewerFrame frame;
	private Volume volume;

	private boolean isTempImage;
	private boolean showAllOverlay;
	private boolean showCurrentOverlay;

	private double longestDimSize;
	private double zoomStored;

	private int longestDim;


	/**
	 * Writes the current volume to the loaded file.
	 * @param sameThread
	 */
	private void saveVolume(boolean sameThread)
	{
		try
		{							
			this.startIndeterminateProgressBar();

			//Set the display values before saving just in case the user changed the
			//brightness/contrast, min, and/or max.
			volume.setDisplayValues(baseScreenVolume.getScreenMax(), baseScreenVolume.getScreenMin());

			// store the label data along with the Mango version
			volume.saveLabelData(this.getMangoVersion());
			
			//Start the writing of the image data to disk
			volume.writeFiles(this.getLoadedFile(), sameThread);			
		}
		catch(VolumeIOException ex)
		{
			AppLogger.error(ex);
			mango.showErrorDialog("Problem saving image file!\nCheck write permissions!", "Image Save Failed");
			
			// Every failure path reports an unsuccessful save through volumeSaved, so anything
			// waiting on the save is told it ended.
			volumeSaved(volume, false, false, null, null, false, sameThread);
		}
		catch(InvalidHeaderException ex)
		{
			AppLogger.error(ex);
			mango.showErrorDialog("Problem saving image file!\n" + ex.getMessage(), "Image Save Failed");
			
			volumeSaved(volume, false, false, null, null, false, sameThread);
		}
		catch (UnsupportedEncodingException ex)
		{
			AppLogger.error(ex);
			mango.showErrorDialog("Problem saving image file!\n" + ex.getMessage(), "Image Save Failed");
			
			volumeSaved(volume, false, false, null, null, false, sameThread);
		}
		catch (ParserConfigurationException ex)
		{
			AppLogger.error(ex);
			mango.showErrorDialog("Problem saving image file!\n" + ex.getMessage(), "Image Save Failed");
			
			volumeSaved(volume, false, false, null, null, false, sameThread);
		}
		catch (TransformerException ex)
		{
			AppLogger.error(ex);
			mango.showErrorDialog("Problem saving image file!\n" + ex.getMessage(), "Image Save Failed");
			
			volumeSaved(volume, false, false, null, null, false, sameThread);
		}				
	}
	
	private void selectAllLOIs()
	{
		loiManagerAxial.selectAll();
		loiManagerCoronal.selectAll();
		loiManagerSagittal.selectAll();
		
		// Selection listeners are told after all three planes have changed, so they see one
		// combined update.
		this.shapeSelectionChanged();
		this.repaint();
	}
	
	private void selectAllPOIs()
	{
		poiManager.selectAll();
		
		// The timeseries tool is refreshed only when its window exists.
		if(timeseries.getParentFrame() != null)
			((TimeseriesTool)timeseries.getParentFrame()).selectionChanged();
	}
	
	private void selectAllROIs()
	{
		if(roiManager.hasROI())
		{
			// Each manager's selected slice is synced to its view (0, 1, 2 for axial, coronal,
			// sagittal) before any selection is made.
			roiManager.setSelectedSlice(axialImage.getCurrentSlice(), 0);
			roiManager.setSelectedSlice(coronalImage.getCurrentSlice(), 1);
			roiManager.setSelectedSlice(sagittalImage.getCurrentSlice(), 2);

			if(toolBox.isVOIMode())
				roiManager.selectAll();
			else
			{
				int sliceDirection = mainImage.getSliceDirection();
				int currentSlice = mainImage.getCurrentSlice();

				// Outside VOI mode only the slice on screen is selected. Direction 0 pins Z, 1
				// pins Y and anything else pins X to the current slice, with the other axes
				// spanning 0 to dim-1 inclusive.
				if(sliceDirection == 0)
					roiManager.selectAllInRange(
						0, volume.getXDim()-1,
						0, volume.getYDim()-1,
						currentSlice, currentSlice);
				else if(sliceDirection == 1)
					roiManager.selectAllInRange(
						0, volume.getXDim()-1,
						currentSlice, currentSlice,
						0, volume.getZDim()-1);
				else
					roiManager.selectAllInRange(
						currentSlice, currentSlice,
						0, volume.getYDim()-1,
						0, volume.getZDim()-1);
			}

			this.updateROISlices();
			this.repaint();  //need to repaint b/c ROI mask updated
		}
	}
	
	private void setAsCurrentViewer()
	{
		// This does nothing until both the toolbox and Mango are set.
		if(toolBox != null && mango != null)
		{
			toolBox.setCurrentViewer(this);
			mango.setCurrentViewer(this);
			toolBox.updateFocusState();
			repaint();
		}
	}
	
	private void setCurrentOverlay(int index)
	{
		// Index 0 is the base volume, and overlays are shifted by one, so index 1 selects overlay
		// 0.
		if(index > 0)
			currentScreenVolume = overlayManager.getOverlay(index-1);
		else
			currentScreenVolume = baseScreenVolume;
		
		toolBox.updateOverlayButton();
	}
	
	/**
	 * Picks the axis with the largest physical extent (voxel count times voxel size), not the most
	 * voxels. For example, X 256 × 0.9 = 230.4 and Z 180 × 1.5 = 270, so Z wins with longestDim
	 * 180 and longestDimSize 1.5. The comparisons are strict, so on a tie X beats Y and Y beats Z.
	 */
	private void setLongestDim()
	{
		longestDim = volume.getXDim();
		longestDimSize = volume.getXSize();
		
		if(volume.getYDim() * volume.getYSize() > longestDim * longestDimSize)
		{
			longestDim = volume.getYDim();
			longestDimSize = volume.getYSize();
		}
		
		if(volume.getZDim() * volume.getZSize() > longestDim * longestDimSize)
		{
			longestDim = volume.getZDim();
			longestDimSize = volume.getZSize();
		}
	}
	
	private void setOverlaysTimepoint(double time)
	{
		ScreenVolume[] overlays = overlayManager.getAllOverlays();
		if(overlays != null)
			for(ScreenVolume overlay : overlays)
				if(overlay != null && overlay.getVolume().getNumTimepoints() > 1)
					overlay.getVolume().setCurrentTimepoint(time);
	}
	
	private void setOverlaysTimepoint(int index)
	{
		ScreenVolume[] overlays = overlayManager.getAllOverlays();
		if(overlays != null)
			for(ScreenVolume overlay : overlays)
				if(overlay != null && overlay.getVolume().getNumTimepoints() > 1)
					overlay.getVolume().setCurrentTimepoint(index);
	}
	
	private void setShowOverlay(boolean showCurrentOverlay, boolean showAllOverlay)
	{
		// The flags must be set before updateShowOverlay, which reads them. Overlay data is
		// cleared before the screen slices are redrawn.
		this.showCurrentOverlay = showCurrentOverlay;
		this.showAllOverlay = showAllOverlay;
		
		updateShowOverlay();
		toolBox.updateOverlayPopupMenu();
		toolBox.updateOverlayButton();
		this.clearOverlayData();
		this.updateScreenSlices();
		mango.setViewOverlayCurrent(showCurrentOverlay);	
		
		//Reset surface render
		Mango.getInstance().getToolBox().updateSurfaceTextures();
	}
	
	private void shapeAdded(LOIShape shape, boolean updateSurface)
	{
		//If the ROI Inspector tool is open, update the counts
		if(roiInspector != null && roiInspector.isVisible())
			roiInspector.updateCounts();
		
		//If the surface render is syncing shapes, then add the LOI.
		if(updateSurface && surfaceRender != null && surfaceRender.isSyncingShapes())
			surfaceRender.addMarkerLine(shape);
	}
	
	private void shapeDeleted(LOIShape shape, boolean updateSurface)
	{
		//If the ROI Inspector tool is open, update the counts
		if(roiInspector != null && roiInspector.isVisible())
			roiInspector.updateCounts();
		
		//If the surface render is syncing shapes, then delete it.
		if(updateSurface && surfaceRender != null && surfaceRender.isSyncingShapes())
			surfaceRender.deleteROILine(shape);
	}
	
	private void showTimeseriesSelectionDialog(Volume vol, int numTimepoints)
	{
		boolean isApplet = mango.isApplet();
		// In an applet no dialog is shown, so the series loads whole and the force-display flags
		// stay unchanged.
		if(!isApplet)		
		{
			TimepointSelectionDialog dialog = new TimepointSelectionDialog(numTimepoints);
			MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(this.getFrame(), dialog,
				"Multiple Volumes Found", -1, null, 2, new String[]{"OK"}, "OK");
			jopf.show();
			
			if(dialog.isSingleSelection())
			{
				int timepointToLoad = dialog.getSingleTimepoint();
				vol.setTimeseriesToSingleVolume(timepointToLoad, numTimepoints);
			}
			else if(dialog.isMultipleSelection())
			{
				int minTimepoint = dialog.getTimepointMin();
				int maxTimepoint = dialog.getTimepointMax();
				// The range is inclusive, so min 2 and max 5 give 4 timepoints. The volume is only
				// narrowed when the range is smaller than the full series; a full range leaves it
				// untouched.
				int rangeTimepoints = maxTimepoint-minTimepoint+1;
				
				if(rangeTimepoints < numTimepoints)
					vol.setTimeseriesToMultipleVolumes(minTimepoint, maxTimepoint, numTimepoints);
			}
			
			vol.setForceDisplayIndex(dialog.isForceDisplayIndex());
			vol.setForceDisplayWorld(dialog.isForceDisplayWorld());
		}
	}
	
	/**
	 * Reads characters 2 and 5 of the orientation string, so it needs a string of at least six
	 * characters. X counts as forward when its sense is '+', while Y and Z count as forward when
	 * it is '-'.
	 */
	private boolean sliceOrderingIsForwardOrientation()
	{
		char sliceDir = volume.getOrientationString().charAt(2);
		char sliceSense = volume.getOrientationString().charAt(5);
		
		if(sliceDir == 'X')  //For Right-Left
			return sliceSense == '+';
		else if(sliceDir == 'Y')  //For Anterior-Posterior
			return sliceSense == '-';
		else  //For Superior-Inferior
			return sliceSense == '-';
	}
	
	private void smoothLOI(LOIShape loi)
	{
		// The first manager that holds the line smooths it. An unknown line is only repainted.
		if(loiManagerAxial.containsLOI(loi))
		{
			loiManagerAxial.smoothLine(loi);
		}
		else if(loiManagerCoronal.containsLOI(loi))
		{
			loiManagerCoronal.smoothLine(loi);
		}
		else if(loiManagerSagittal.containsLOI(loi))
		{
			loiManagerSagittal.smoothLine(loi);
		}
		
		this.repaint();
	}
	
	private void updateActivePlanes(boolean force, boolean updateSurface)
	{
		if((force) ||
			(surfaceRender != null && surfaceRender.isInitialized() && 
			surfaceRender.isVisible() && surfaceRender.isFrameVisible()))
		{
			surfaceRender.updateActivePlanes(sagittalImage.getCurrentSlice(),
				coronalImage.getCurrentSlice(), axialImage.getCurrentSlice(),
				this.getMainSliceDirection(), updateSurface);
		}
	}
	
	private void updatelutManager()
	{
		LookupTableManager lutManager = baseScreenVolume.getLookupTableManager();
		// Re-applying the current max and min forces the lookup table to be rebuilt.
		lutManager.updateLUT(lutManager.getMaxLUT(), lutManager.getMinLUT(), true);
		this.repaint();
	}
	
	private void updateOverlays()
	{
		axialImage.updateOverlays();
		coronalImage.updateOverlays();
		sagittalImage.updateOverlays();
	}

	private void updateOverlaySensitiveData()
	{
		//Update the sensitive tools
		if(timeseries.getParentFrame() != null)
		{
			timeseries.clear();
			timeseries.updateTimeseries();
		}
		
		if(crosssection.getParentFrame() != null)
		{
			crosssection.clear();
			crosssection.updateCrosssection();
		}

		//If the histogram is open update its user min/max and selected volume
		if(histogram.getParentFrame() != null)
		{
			histogram.getHistogramDialog().setUserMin(this.getCurrentScreenVolume().getScreenMin());
			histogram.getHistogramDialog().setUserMax(this.getCurrentScreenVolume().getScreenMax());
			histogram.setSelectedScreenVolumeIndex(this.getCurrentOverlayIndex());
		}
		
		//If the ROIManager is has multiple buffers because of timeseries data,
		//then update the series index
		this.getROIManager().setBufferSeriesIndex(this.getCurrentScreenVolume().getVolume().getCurrentTimepoint());
		this.updateROISlices();  //need to update since there is a new ROI buffer associated with timeseries points
		
		if(frame != null)
			frame.updateLabelSeriesEditor();
	}
	
	/**
	 * When preUpdateOnly is true, only the draw flags are updated and the shapes are not rebuilt.
	 * Nothing happens before the viewer is initialized.
	 */
	private void updateROISlices(boolean preUpdateOnly)
	{
		if(this.isViewerInitialized())
		{
			boolean has = roiManager.hasROI();
			boolean hasCurrent = roiManager.hasROI(roiManager.getCurrentROI());
			
			//Update pointers on whether or not to even draw shapes
			axialImage.setROIState(has, hasCurrent);
			coronalImage.setROIState(has, hasCurrent);
			sagittalImage.setROIState(has, hasCurrent);
			
			//Update the shapes if there is data to update for
			if(!preUpdateOnly)
				this.updateScreenSliceROIBuffers();
		}
	}
	
	private void updateScreenSliceROIBuffers()
	{
		axialImage.updateROIShape();
		coronalImage.updateROIShape();
		sagittalImage.updateROIShape();
	}
	
	private void updateSelectedBoundsAndHandles()
	{
		axialImage.updateSelectedBoundsAndHandles();
		coronalImage.updateSelectedBoundsAndHandles();
		sagittalImage.updateSelectedBoundsAndHandles();
	}
	
	private void updateShowOverlay()
	{		
		// Everything is hidden first so that only the chosen set ends up visible. Showing the
		// current overlay takes precedence over showing all, and a negative current index leaves
		// every overlay hidden.
		overlayManager.hideAll();
		
		if(showCurrentOverlay)
		{
			int currentOverlay = this.getCurrentOverlayIndex(); 
			if(currentOverlay >= 0)
				overlayManager.getOverlay(currentOverlay).setHidden(false);	
		}
		else if(showAllOverlay)
			overlayManager.showAll();
	}
	
	private void updateSurfaceColorAtTimepoint()
	{
		// The surface color is updated only when the renderer exists, is initialized, and both it
		// and its frame are visible.
		if((surfaceRender != null) && (surfaceRender.isInitialized()) && 
			(surfaceRender.isVisible()) && (surfaceRender.isFrameVisible()))
		{
			surfaceRender.updateSurfaceColorAtTimepoint();
		}
	}
	
	private void updateSurfaceTransform(boolean forceUpdate)
	{
		if((surfaceRender != null) && (surfaceRender.isInitialized()) && 
			(surfaceRender.isVisible()) && (surfaceRender.isFrameVisible()))
		{
			// The surface receives the inverse of the current transform, or null when no transform
			// is in use.
			if(this.isUsingTransform())
				surfaceRender.updateTransform(this.getCurrentTransform().getMatrixCopyInverse(), forceUpdate);
			else
				surfaceRender.updateTransform((double [][])null, forceUpdate);
		}
	}
	
	/**
	 * Returns whether viewer has changes that can be saved.
	 * @return boolean
	 */
	private boolean volumeCanBeSaved()
	{
		boolean success = false;
		
		// Temporary, RGB, single-point and subset-loaded volumes are never saveable. Otherwise a
		// save needs either dirty data on a writable, overwritable file, or a dirty header alone
		// on a writable file.
		if(volume != null && !isTempImage && !this.isRGB() && 
			!volume.isLoadedSeriesAsSinglePoint() && !volume.isLoadedSeriesAsSubset() &&
			((volume.isDirty() && volume.isWritable(this.getLoadedFile()) && !volume.cannotBeOverwritten()) ||
			(volume.hasDirtyHeader() && !volume.hasDirtyImage() && volume.isWritable(this.getLoadedFile()))))
		{
			success = true;
		}
		
		return success;
	}
	
	private void volumeLoaded(boolean success, boolean sameThread)
	{
		// A caller already on the right thread finishes synchronously. Otherwise completion is
		// queued with invokeLater and runs after this method returns.
		if(sameThread)
			doVolumeLoaded(success, sameThread);
		else
		{
			Runnable runner = new Runnable()
			{
				@Override
				public void run()
				{
					doVolumeLoaded(success, sameThread);
				}
			};
			
			SwingWidgetUtilities.invokeLaterSafely(runner);
		}
	}
	
	@Override
	public void saveWithName(String saveLocation)
	{		
		File file = new File(saveLocation);
		// The loaded URI is replaced before save() so getLoadedFile resolves to the new location.
		// Formats with a writable header also get a matching image file name.
		loadedURI = file.toURI();
		  		
		
		ReadableHeader header = volume.getReadableHeader();
		if (header != null && (header instanceof WritableHeader))
		{    	
			WritableHeader headerWritable = (WritableHeader) header;
			File imageFile = headerWritable.formatImageFile(file);
 			volume.setImageFileName(imageFile.getName());
		}
		
		save();	
	}

	public double getZoomStored() { return zoomStored; }
	public void setZoomStored(double zoomStored) { this.zoomStored = zoomStored; }
	
	public void zoomToggle(){
		// Toggling off remembers the current factor and resets to 1.0. Toggling on restores the
		// stored factor and records it as the previous zoom.
		if(isZooming())
		{
			setZoomStored(getZoomFactor());
			setZoomFactor(1.0, true);
		}
		else
		{
			setZoomFactor(getZoomStored(), true);
			setZoomFactorPrevious(getZoomStored());
		}
	}
	
	public void logPoint(Coordinate coordinate, String des)
	{
		Volume vol = getCurrentVolume();
		// The coordinate is truncated to integer voxel indices and tagged with the current series
		// point. Only that single point is measured.
		Coordinate4D coor = new Coordinate4D(coordinate.xInt, coordinate.yInt,
				coordinate.zInt, vol.getCurrentSeriesPoint());
		// Only add stats about point
		PointStatROIOp op = new PointStatROIOp(this, vol, getROIManager().getBuffer());
		double result = op.process(coor, vol.getCurrentTimepoint());
		Mango.getInstance().getResultsManager().addPoint(this, vol, coor, result, des);
	}
	
	public void addBookmark(Coordinate coord, String label)
	{
		volume.addBookmark(coord,label);
	}
	
	public void setOrientationOption(final ImageVolume volume, final int index)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				setSelectedCoordinateSpaceTransform(volume, index);
				mango.getToolBox().updateCoordinate(4);
			}
		};
		
		// Blocks the caller until the transform is applied and the toolbox coordinate is
		// refreshed.
		SwingWidgetUtilities.invokeAndWaitSafely(runnable);
	}
}
