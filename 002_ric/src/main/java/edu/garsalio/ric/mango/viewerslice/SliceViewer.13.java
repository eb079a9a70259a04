package edu.garsalio.ric.mango.viewerslice;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.components.focusableoptionpane.MangoFocusableOptionPane;
import edu.garsalio.ric.mango.components.focusableoptionpane.MangoFocusableOptionPaneUser;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.dialogs.script.ScriptUtils;
import edu.garsalio.ric.mango.viewerslice.components.labeleditor.SeriesLabelEditorUser;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations.LogicalOpListener;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.FileSaveAsChooser;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.SelectCoordinateDialog;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManager;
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
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.mask.Mask;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboardUser;
import edu.garsalio.ric.roi.mask.manager.ROIListener;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.roi.mask.manager.ROIUser;
import edu.garsalio.ric.roi.points.POI;
import edu.garsalio.ric.roi.points.PointListener;
import edu.garsalio.ric.roi.points.PointUser;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeIOException;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.operations.OperationListener;
import java.awt.Frame;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.UnsupportedEncodingException;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

/**
 * <code>SliceViewer.java</code> provides the functionality for interacting with a 
 * volume.
 */
public class SliceViewer extends JPanel implements VolumeListener, 
VolumeUser, LabelListener, OperationListener, Recordable, ViewerController, 
KeyListener, LogicalOpListener, SeriesLabelEditorUser, ROIClipboardUser,
ROIUser, ROIListener, SurfaceIOListener, LineListener, LineUser, MetadataUser, 
PointListener, PointUser, VolumeManager, Capturable, DropTargetListener,
ROILabelUser
{
	//instance objects
	private Mango mango;
	private OverlayManager overlayManager;	
	private ROIManager roiManager;
	private ScreenSlice axialImage;
	private ScreenSlice coronalImage;
	private ScreenSlice sagittalImage;
	private ScreenVolume baseScreenVolume;
	private SliceViewerSyncer viewerSyncer;
	private SurfaceViewer surfaceRender;
	private Toolbox toolBox;
	private ViewerFrame frame;
	private Volume volume;

	private boolean containsMouse;
	private boolean imageSaved;
	private boolean isCleared;
	private boolean isClosing;
	private boolean isDead;
	private boolean isTempImage;
	private boolean overlayWillBeSaved;
	private boolean roiManagerWillBeSaved;
	private boolean volumeWillBeSaved;

	public final static MangoNumberFormatter FORMATTER =
		new MangoNumberFormatter();

	/**
	 * Records the save as a script action before attempting it, so a failed save is still
	 * recorded. Returns the imageSaved field as it stands afterwards, not a value computed in this
	 * method.
	 */
	public boolean saveImageAs(final File file, final int form,
		final int overlayImg, final String coordinateSpace,
		final ImageType it, final String oType, final boolean scaleData,
		final boolean nearestNeighbor, final boolean trilinear,
		final boolean sync, final boolean thresholdOverlay, final boolean mixPixels,
		final boolean compress, final boolean fitPrecision,
		final boolean maintainZeroCrossings, final ImageBounds ib,
		final double newXDim, final double newYDim, final double newZDim,
		final double newTDim, final boolean sameThread)
	{
		// Only the target file's extension is recorded, rebuilt through makeFilename. The form and
		// overlay index are reduced to booleans, and the three interpolation flags are collapsed
		// into one code.
		recordAction("saveAs", new String[] {
				getScriptObjectName() + ".makeFilename(\"."
					+ FileUtilities.getFullExtension(file) + "\")",
				ScriptUtils.convertString(oType),
				String.valueOf(it.getByteType()),
				String.valueOf(it.getNumBytesPerVoxel()),
				ScriptUtils.convertBoolean(it.isLittleEndian()),
				ScriptUtils.convertBoolean(compress),
				String.valueOf(ib.getMinX()),
				String.valueOf(ib.getMaxX()),
				String.valueOf(ib.getMinY()),
				String.valueOf(ib.getMaxY()),
				String.valueOf(ib.getMinZ()),
				String.valueOf(ib.getMaxZ()),
				String.valueOf(ib.getMinT()),
				String.valueOf(ib.getMaxT()),
				String.valueOf(newXDim),
				String.valueOf(newYDim),
				String.valueOf(newZDim),
				String.valueOf(newTDim),
				ScriptUtils.convertString(coordinateSpace),
				ScriptUtils.convertBoolean(form != 0),
				ScriptUtils.convertBoolean(overlayImg != 0),
				ScriptUtils.convertBoolean(thresholdOverlay),
				ScriptUtils.convertBoolean(mixPixels),
				String.valueOf(FileSaveAsChooser.getInterpolationCode(
					nearestNeighbor, trilinear, sync)),
				ScriptUtils.convertBoolean(scaleData),
				ScriptUtils.convertBoolean(fitPrecision),
				ScriptUtils.convertBoolean(maintainZeroCrossings)
		},true);

		try
		{
			setNavigationDisabled(true);

			volumeWillBeSaved = true;

			boolean resampleImage = false;

			// The bounds are a subset only when they differ from the full extent in X, Y or Z. For
			// example, a 256x256x128 volume needs no resampling only with bounds 0..255, 0..255
			// and 0..127. The T bounds are not checked here.
			if((ib.getMinX() != 0) ||
				(ib.getMinY() != 0) ||
				(ib.getMinZ() != 0) ||
				(ib.getMaxX() != (volume.getXDim()-1)) ||
				(ib.getMaxY() != (volume.getYDim()-1)) ||
				(ib.getMaxZ() != (volume.getZDim()-1)))
				resampleImage = true;

			//dump existing surface render before saving new volume on top of
			//existing one
			if(resampleImage && (surfaceRender != null))
			{
				// When resampling, the slice texture data is cleared and the surface render window
				// is disposed. surfaceRender is left null afterwards.
				axialImage.clearTextureData();
				coronalImage.clearTextureData();
				sagittalImage.clearTextureData();

				surfaceRender.getFrame().dispose();
				surfaceRender = null;
			}

			boolean overwrite = false;

			// This must be compared before setLoadedURI below changes the loaded file. Otherwise
			// every save would count as an overwrite.
			if(file.equals(getLoadedFile()))
				overwrite = true;

			ScreenVolume overlay = null;

			// overlayImg is 1-based, and 0 or less means no overlay. For example, overlayImg 2
			// selects overlay index 1.
			if(overlayImg > 0)
				overlay = overlayManager.getOverlay(overlayImg-1);

			double overlayThreshold = 0;

			// The threshold is the absolute screen minimum of the overlay, so a screen min of -3.5
			// gives 3.5. It stays 0 when no overlay is used.
			if(overlay != null)
				overlayThreshold = Math.abs(overlay.getScreenMin());

			setLoadedURI(file.toURI());

			// The arguments are passed as screen max first, then screen min.
			volume.setDisplayValues(baseScreenVolume.getScreenMax(),
				baseScreenVolume.getScreenMin());

			// The compression type is 1 when compressing and 0 otherwise.
			it.setCompressionType((compress) ? 1 : 0);

			// Label data is stored into the volume before the files are written.
			volume.saveLabelData(getMangoVersion());

			volume.writeFilesAs(file, it, form, coordinateSpace,
				baseScreenVolume.getOrigin(), overwrite, oType, scaleData,
				isWorldMode(), overlay, true, 0, nearestNeighbor, trilinear, sync,
				thresholdOverlay, overlayThreshold, mixPixels, fitPrecision,
				maintainZeroCrossings, ib, newXDim, newYDim, newZDim, newTDim,
				sameThread);
		}
		catch(VolumeIOException ex)
		{
			// Only this failure suggests checking write permissions. Each catch reports the error
			// and then calls volumeSaved with false so the save is marked as failed.
			AppLogger.error(ex);
			mango.showErrorDialog(
				"Problem saving image file!\n"+
				"Check write permissions!","Image Save Failed");
			volumeSaved(volume,false, false, null, null, false, false);
		}
		catch(UnsupportedEncodingException ex)
		{
			AppLogger.error(ex);
			mango.showErrorDialog(
				"Problem saving image file!\n" +
				ex.getMessage(), "Image Save Failed");
			volumeSaved(volume, false, false, null, null, false, false);
		}
		catch(ParserConfigurationException ex)
		{
			AppLogger.error(ex);
			mango.showErrorDialog(
				"Problem saving image file!\n" +
				ex.getMessage(), "Image Save Failed");
			volumeSaved(volume, false, false, null, null, false, false);
		}
		catch(TransformerException ex)
		{
			AppLogger.error(ex);
			mango.showErrorDialog(
				"Problem saving image file!\n" +
				ex.getMessage(), "Image Save Failed");
			volumeSaved(volume, false, false, null, null, false, false);
		}
		catch(InvalidHeaderException ex)
		{
			AppLogger.error(ex);
			mango.showErrorDialog(
				"Problem saving image file!\n" +
				ex.getMessage(), "Image Save Failed");
			volumeSaved(volume, false, false, null, null, false, false);
		}

		return imageSaved;
	}

	/**
	 * Method saves all overlays associated with the current viewer.
	 */
	public void saveOverlays()
	{
		if(overlayCanBeSaved())
		{
			// The flag is set before the save starts.
			overlayWillBeSaved = true;

			saveOverlays(true);
		}
	}

	public void saveROI(final String saveLocation)
	{
		// An index of -1 saves all ROIs rather than a single one.
		if(roiCanBeSaved(true))
			saveROI(new File(saveLocation), -1, true);
	}

	public void saveSingleROI(final String saveLocation, int index)
	{
		if(roiCanBeSaved(true))
			saveROI(new File(saveLocation), index, true);
	}

	public void saveViewer(final boolean sameThread)
	{
		recordAction("save");

		// A dirty volume is saved only if its file is writable and it can be overwritten. A volume
		// whose header alone is dirty is saved if writable, even when it cannot be overwritten.
		volumeWillBeSaved = (volume.isDirty()
			&& volume.isWritable(getLoadedFile()) && !volume.cannotBeOverwritten())
			|| (volume.hasDirtyHeader() && !volume.hasDirtyImage()
				&& volume.isWritable(getLoadedFile()));

		// All three flags are set before any save starts.
		roiManagerWillBeSaved = roiCanBeSaved(false);
		overlayWillBeSaved = overlayCanBeSaved();

		// Only one save is started here, in priority order: volume, then overlays, then ROI.
		if(volumeWillBeSaved)
			saveVolume(sameThread);
		else if(overlayWillBeSaved)
			saveOverlays(sameThread);
		else if(roiManagerWillBeSaved)
			saveROI(null, -1, sameThread);
	}

	/**
	 * Method selects a ROI. This method runs synchronously.
	 */
	public void select(final ROI roi, final boolean select)
	{
		// This runs via invokeAndWaitSafely, so the caller blocks until the selection and repaint
		// finish.
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				if(roi instanceof Mask)
				{
					// Masks are addressed by their color index in the ROI manager.
					int index = roi.getColor();

					// In multi-slice mode the mask is selected across all slices. Otherwise only
					// the current slice in the current direction is affected.
					if(isMultiSliceMode())
						roiManager.setSelectedState(index, select);
					else
						roiManager.setSelectedState(index, getSliceNumber(),
							getSliceDirection(),
							select);
				}
				else if(roi instanceof LOIShape)
				{
					LOIShape line = (LOIShape)roi;
					line.setSelectedState(select);
				}
				else if(roi instanceof POI)
				{
					POI poi = (POI)roi;
					poi.setSelectedState(select);
				}

				// The viewer is repainted even when the ROI matches none of the handled types.
				updateViewer();
			}
		};

		SwingWidgetUtilities.invokeAndWaitSafely(runnable);
	}

	/**
	 * Method selects all lines and ROIs. This method runs synchronously.
	 */
	public void selectAll()
	{
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				doSelectAll();
			}
		};

		SwingWidgetUtilities.invokeAndWaitSafely(runnable);
	}

	/**
	 * Method activates a coordinate selection dialog.
	 */
	public void selectCoordinate()
	{
		if(volume != null)
		{
			Coordinate coor = this.getCurrentCoordinate();

			SelectCoordinateDialog dialog = null;

			// The timepoint field is offered only for series with more than one timepoint.
			boolean showTimepointSelection = (getCurrentScreenVolume().getVolume(
				).getNumTimepoints() > 1);

			if(showTimepointSelection)
			{
				dialog = new SelectCoordinateDialog("Go To Coordinate",
					new String[] {"X", "Y", "Z", "Series Point"}, true,
					new String[] {FORMATTER.format(coor.xDbl),
						FORMATTER.format(coor.yDbl),
						FORMATTER.format(coor.zDbl),
						String.valueOf(getCurrentScreenVolume().getVolume(
							).getCurrentTimepoint()+1)
				}, 6);
			}
			else
			{
				dialog = new SelectCoordinateDialog("Go To Coordinate",
					new String[] {"X", "Y", "Z"}, true,
					new String[] {FORMATTER.format(coor.xDbl),
						FORMATTER.format(coor.yDbl),
						FORMATTER.format(coor.zDbl)
				}, 6);
			}


			MangoFocusableOptionPane jopf = null;

			boolean isApplet = mango.isApplet();//get independent copy of bool

			// In an applet the applet is the dialog owner; otherwise the viewer frame is.
			if(isApplet)
				jopf = new MangoFocusableOptionPane((MangoFocusableOptionPaneUser)
					Mango.getMangoApplet(), dialog, "Go To Coordinate",
					JOptionPane.DEFAULT_OPTION);
			else
				jopf = new MangoFocusableOptionPane(getFrame(), dialog,
					"Go To Coordinate", JOptionPane.DEFAULT_OPTION);

			int selection = jopf.show();

			if(selection == JOptionPane.OK_OPTION)
			{
				String[] input = dialog.getResults();

				if(input != null)
				{
					try
					{
						// This is recorded before parsing, so a bad entry is still recorded.
						recordAction("setCurrentPosition", new String[] {null});
						setCurrentCoordinate(new Coordinate(
							Double.parseDouble(input[0]), Double.parseDouble(input[1]),
								Double.parseDouble(input[2])));
					}
					catch(NumberFormatException ex)
					{
						AppLogger.error(ex);
					}

					if(showTimepointSelection)
					{
						int currentTimepoint = getCurrentTimepoint();

						try
						{
							currentTimepoint = Integer.parseInt(input[3]);
						}
						catch(NumberFormatException ex)
						{
							AppLogger.error(ex);
						}

						// The entered timepoint is clamped to 1..numTimepoints and then stored
						// 0-based. For example, with 10 timepoints, 0 becomes 1 and is stored as
						// 0, while 15 becomes 10 and is stored as 9.
						if(currentTimepoint < 1)
							currentTimepoint = 1;
						else if(currentTimepoint > getCurrentScreenVolume(
							).getVolume().getNumTimepoints())
						{
							currentTimepoint = getCurrentScreenVolume(
								).getVolume().getNumTimepoints();
						}

						setCurrentTimepoint(currentTimepoint-1,
							getCurrentScreenVolume().getVolume());
					}

					updateSync();
				}
			}

			// The surface, its color and the window title are refreshed even when the dialog is
			// cancelled.
			updateSurface();
			updateSurfaceColorAtTimepoint();

			updateWindowTitle();
		}
	}

	/**
	 * Method select a clicked menu option.  This method runs synchronously.
	 */
	public void selectMenuOption(final String name)
	{
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				// Names are matched by exact label text, including "Transform...". Any unmatched
				// name falls through to doClickMenuItem.
				if(name.equals("Histogram"))
					showHistogramTool(false);
				else if(name.equals("Cross-section"))
					showCrosssectionTool();
				else if(name.equals("Series"))
					showSeriesTool();
				else if(name.equals("Find Overlay Clusters"))
					showClusterAnalysisTool();
				else if(name.equals("Find ROI Components"))
					showROIComponentAnalysisTool();
				else if(name.equals("Transform..."))
					showTransformManualPanel();
				else if(name.equals("Maximize"))
					selectWindowMenuOptionMaximize();
				else if(name.equals("Minimize"))
					selectWindowMenuOptionMinimize();
				else if(name.equals("Zoom In"))
					selectWindowMenuOptionZoomIn();
				else if(name.equals("Zoom Out"))
					selectWindowMenuOptionZoomOut();
				else if(name.equals("Image Info"))
					showImageInfoDialog();
				else if(name.equals("Show File"))
					showFile();
				else if(name.equals("Remove Overlays"))
					removeAllOverlays();
				else if(name.equals("Select All"))
					doSelectAll();
				else if(name.equals("Deselect All"))
					deselectAll();
				else if(name.equals("Copy"))
					doCopy(true);
				else if(name.equals("Delete"))
					deleteAction(true);
				else if(name.equals("Cut"))
					doCut(true);
				else if(name.equals("Paste"))
					doPaste(true);
				else if(name.equals("Undo"))
					doUndo(true);
				else if(name.equals("Redo"))
					doRedo(true);
				else
					doClickMenuItem(name);
			}
		};

		SwingWidgetUtilities.invokeAndWaitSafely(runnable);
	}

	/**
	 * Method performs the window menu maximize function of the frame.
	 */
	public void selectWindowMenuOptionMaximize()
	{
		// This is recorded as selectMenuOption with the label, so replaying it goes back through
		// selectMenuOption.
		recordAction("selectMenuOption", new String[] {
			ScriptUtils.convertString("Maximize")});
		frame.maximize();
	}

	/**
	 * Method performs the window menu minimize function of the frame.
	 */
	public void selectWindowMenuOptionMinimize()
	{
		recordAction("selectMenuOption", new String[] {
			ScriptUtils.convertString("Minimize")});
		frame.setState(Frame.ICONIFIED);
	}

	/**
	 * Method performs the window menu zoom in function of the frame.
	 */
	public void selectWindowMenuOptionZoomIn()
	{
		recordAction("selectMenuOption", new String[] {
			ScriptUtils.convertString("Zoom In")});
		frame.incrementFrameSize();
	}

	/**
	 * Method performs the window menu zoom out function of the frame.
	 */
	public void selectWindowMenuOptionZoomOut()
	{
		recordAction("selectMenuOption", new String[] {
			ScriptUtils.convertString("Zoom Out")});
		frame.decrementFrameSize();
	}

	public void seriesLabelEditingDone()
	{
		// The editor is removed before focus is reclaimed for this panel.
		removeSeriesLabelEditor();
		requestFocus();//force focus
	}

	public boolean seriesLabelEditorDecremented()
	{
		return decrementSlice(3);
	}

	public boolean seriesLabelEditorIncremented()
	{
		return incrementSlice(3);
	}

	/**
	 * Method sets changes the state of the viewer to reflect that the alt key
	 * is pressed.
	 */
	public void setAltKeyMode(boolean on)
	{
		if(on)
		{
			// The selection mode and special navigation change only outside ROI mode. Releasing
			// the key always clears the keyboard mode.
			if(!isROIMode())
			{
				toolBox.setSelectionMode(2);

				setSpecialNavFunctionPrimed(true);
			}
		}
		else//clear
			clearKeyboardMode();

		// With zoom sync on, all viewers are repainted, since they share the zoom.
		if(viewerSyncer.isZoom())
			Mango.updateAllViewers();
		else
			updateViewer();
	}

	/**
	 * Method sets changes the state of the viewer to reflect that the alt+shift
	 * key is pressed.
	 */
	public void setAltShiftKeyMode(boolean on)
	{
		if(on)
		{
			if(!isROIMode())
			{
				toolBox.setSelectionMode(3);

				setSpecialNavFunctionPrimed(true);
			}
		}
		else//clear
			clearKeyboardMode();

		if(viewerSyncer.isZoom())
			Mango.updateAllViewers();
		else
			updateViewer();
	}

	/**
	 * Method sets this viewer to be dead.
	 */
	public void setAsDead()
	{
		// This only sets the flag and releases nothing.
		isDead = true;
	}

	/**
	 * Method sets this viewer to be temporary.
	 */
	public void setAsTemp()
	{
		isTempImage = true;
	}

	/**
	 * Method sets the axial slice number to <code>sliceNum</code>.
	 */
	public void setAxialSliceNumber(int sliceNum)
	{
		// The axial slice is set first, so the coronal and sagittal crosshairs read the new value.
		axialImage.setCurrentSlice(sliceNum);
		coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),
			axialImage.getCurrentSlice());
		sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(),
			axialImage.getCurrentSlice());
	}

	/**
	 * Method sets the number of captures. Currently not supported.
	 */
	public void setCaptureSize(int val)
	{
	}

	/**
	 * Method is used to flag that this viewer has been cleared since it was last
	 * saved.
	 */
	public void setCleared(boolean bool)
	{
		isCleared = bool;
	}

	/**
	 * Method sets this viewer in the process of being closed.
	 */
	public void setClosing(boolean bool)
	{
		isClosing = bool;
	}

	/**
	 * Method is used to flag that the mouse is in the panel.
	 */
	public void setContainsMouse(boolean bool)
	{
		containsMouse = bool;
	}

	/**
	 * Method sets the coordinate orientation label for this viewer.
	 *
	 * @param index the coordinate space index
	 *
	 * @deprecated
	 */
	@Deprecated
	public void setCoordinateSpace(int index)
	{
		setOrientationOption(volume, index);
	}

	/**
	 * Method sets the coordinate type.
	 */
	public void setCoordinateType(int type)
	{
		toolBox.updateCoordinate(type);
	}

	/**
	 * Method sets the coronal slice number to <code>sliceNum</code>.
	 */
	public void setCoronalSliceNumber(int sliceNum)
	{
		// The coronal slice is set first, so the other two crosshairs read the new value.
		coronalImage.setCurrentSlice(sliceNum);
		axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),
			coronalImage.getCurrentSlice());
		sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(),
			axialImage.getCurrentSlice());
	}

	public void setCurrentCoordinate(Coordinate coor)
	{
		// The extra arguments passed here are false and -1.
		setCurrentCoordinate(coor, false, -1);
	}
}
