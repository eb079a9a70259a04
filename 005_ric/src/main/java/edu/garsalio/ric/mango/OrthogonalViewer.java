package edu.garsalio.ric.mango;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIClipboardUser;
import edu.garsalio.ric.visualization.projection.ProjectionFrame;
import edu.garsalio.ric.visualization.surface.MangoSurfaceViewer;
import edu.garsalio.ric.visualization.surface.SurfaceRenderer;
import edu.garsalio.ric.visualization.surface.building.SurfaceBuildParameters;
import edu.garsalio.ric.visualization.surface.io.SurfaceIOListener;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageRange;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.Transform;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.VoxelDimensions;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyListener;
import java.awt.image.LookupTable;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class OrthogonalViewer extends BasicViewer implements ImageStatsUser, KeyListener, VolumeUser, VolumeListener, ROIClipboardUser, ViewerController, LOIShapeUser, POIUser, Capturable, MangoSurfaceViewer, SurfaceIOListener
{
	private static final long serialVersionUID = 1L;

	private ViewerFrame frame;
	private OrthogonalViewer linkedViewer;
	private Mango mango;
	private ToolBox toolBox;
	private ProjectionFrame projection;
	private SurfaceRenderer surfaceRender;

	protected ViewerWindowManager windowManager;

	private Vector <ViewerListener> listeners = new Vector<ViewerListener>();
	private final Vector<Process> nativeProcesses = new Vector<Process>();

	protected ViewerSyncer viewerSyncer;

	private ToolBoxState toolBoxState;

	protected Point startLocation;
	protected Dimension startSize;

	private File roiFileGZIP;

	private Operation startOperation;
	private FileSaveAsChooser saveAsAfterRangeUpdate;

	private int xDiffOrigin;
	private int yDiffOrigin;
	private int zDiffOrigin;

	private final boolean addToFrame;
	private boolean imageSaved;
	private boolean closeOnSave;
	private boolean clearROIAfterCopy;
	private boolean volumeWillBeSaved;
	private boolean roiManagerWillBeSaved;
	private boolean isDead;
	private boolean singleSliceMode;
	private boolean multiSliceMode;
	private boolean orthoSliceMode;
	private boolean isTempImage;

	private boolean loadNextAfterRevert;
	private boolean checkRangeForBackgroundLoad;
	private boolean backgroundLoadRangeCheck;
	private boolean updatedPostLoadTimeseries;
	private boolean orthoWide;
	private boolean specialNavFunctionPrimed;
	protected boolean volumeWillBeReloaded;
	protected boolean revertingToSaved;

	protected static final int GAP = 2;

	public static int MAXIMUM_WINDOW_TITLE_NAME_LENGTH = 25;

	public OrthogonalViewer(Mango parent, Point aStartLocation, Dimension aStartSize, boolean bool)
	{
		// Mango.toolBox must already be initialised before any viewer is constructed.
		super(parent, Mango.toolBox); //Note: static reference to toolBox: Mango.toolBox
		mango = parent;
		toolBox = Mango.toolBox;
		startLocation = aStartLocation;
		startSize = aStartSize;
		addToFrame = bool;

		// A new viewer starts in ortho slice mode.
		orthoSliceMode = true;
		singleSliceMode = false;
		multiSliceMode = false;
	}

	/** Returns true if the given volume is this viewer's own volume. */
	public boolean isOverlay(Volume aVol)
	{
		return aVol == getVolume();
	}

	public void doSticky()
	{
		frame.doAllStickies();

	}

	/** Unique to OrthogonalViewer */
	public boolean isSingleSliceMode()
	{
		return singleSliceMode;
	}

	/** Unique to OrthogonalViewer */
	public boolean isMultiSliceMode()
	{
		return multiSliceMode;
	}

	public boolean isOrthoSliceMode()
	{
		return orthoSliceMode;
	}

	public void buildSurface(SurfaceBuildParameters params)
	{
		if (surfaceRender == null)
		{
			surfaceRender = new SurfaceRenderer(this);
		}

		surfaceRender.buildSurface(params);
	}

	public void buildSurface()
	{
		SurfaceBuildParameters params = new SurfaceBuildParameters(volume);
		// The surface threshold follows the currently displayed screen range of the base image.
		params.thresholdMin = (float) screenVol.getScreenMin();
		params.thresholdMax = (float) screenVol.getScreenMax();
		// The feature error is 20% of the mean image dimension, e.g. sizes 256, 256, 128 give 640
		// / 3 * 0.2 ≈ 42.7.
		params.featureError = (float) ((volume.getXSize() + volume.getYSize() + volume.getZSize()) / 3. * 0.2);

		buildSurface(params);
	}

	public void buildSurface(Surface[] surfaces, Vector<Shape> shapes)
	{
		// The first call creates the renderer and loads the surfaces. Later calls re-show the
		// existing renderer frame before loading into it.
		if (surfaceRender == null)
		{
			try
			{
				surfaceRender = new SurfaceRenderer(this);
				surfaceRender.setSurfaceFromFile(surfaces, shapes);
			}
			catch (Exception ex)
			{
				System.err.println(ex.getMessage());
				ex.printStackTrace();
			}
		}
		else
		{
			surfaceRender.getFrame().setVisible(true);
			surfaceRender.setSurfaceFromFile(surfaces, shapes);
		}

		// Hot keys are refreshed after the renderer exists, so surface functions become available.
		mango.updateAllFunctionHotKeys();
	}

	/**
	 * Update the view to single slice view. Can be done at any time. Depending on
	 * the current state of the viewer, this method may or may not result in the
	 * view actually changing.
	 * <p>
	 * Unique to OrthogonalViewer
	 */
	public void setToSingleSliceMode()
	{

		// The size is read before orthoWide is reset. In wide mode the side length comes from the
		// frame height minus decorations, otherwise from the width.
		int size = 0;
		if (orthoWide)
			size = frame.getHeight() - ViewerFrame.heightDecorationSize;
		else
			size = frame.getWidth();

		singleSliceMode = true;
		multiSliceMode = false;
		orthoSliceMode = false;
		orthoWide = false;
		// Mango.viewMode is 0 for ortho, 1 for wide and 2 for single. Multi-slice mode leaves it
		// unchanged.
		Mango.viewMode = 2;
		frame.changeSize(size);

		calculateScreenSliceTransforms();
		updateViewer();
	}

	/**
	 * Update the view to multi slice view. Can be done at any time. Depending on
	 * the current state of the viewer, this method may or may not result in the
	 * view actually changing.
	 * <p>
	 * Unique to OrthogonalViewer
	 */
	public void setToMultiSliceMode()
	{
		singleSliceMode = false;
		multiSliceMode = true;
		orthoSliceMode = false;
		orthoWide = false;
		// Multi-slice mode hides crosshairs both in the base viewer and on the main image.
		super.setShowMainCrosshairs(false);
		mainImage.setShowCrosshairs(false);

		frame.changeSize(frame.getWidth());
		calculateScreenSliceTransforms();
		updateViewer();
	}

	/**
	 * Update the view to ortho slice mode. Can be done at any time. Depending on
	 * the current state of the viewer, this method may or may not result in the
	 * view actually changing.
	 * <p>
	 * Unique to OrthogonalViewer
	 */
	public void setToOrthoSliceMode()
	{
		int size = 0;
		if (orthoWide)
			size = frame.getHeight() - ViewerFrame.heightDecorationSize;
		else
			size = frame.getWidth();

		singleSliceMode = false;
		multiSliceMode = false;
		orthoSliceMode = true;
		orthoWide = false;
		Mango.viewMode = 0;
		frame.changeSize(size);

		calculateScreenSliceTransforms();
		updateViewer();
	}

	/**
	 * Update the view to wide orthogonal mode. Can be done at any time. Depending
	 * on the current state of the viewer, this method may or may not result in the
	 * view actually changing.
	 * <p>
	 * Unique to OrthogonalViewer
	 */
	public void setToOrthoWideMode()
	{
		singleSliceMode = false;
		multiSliceMode = false;
		orthoSliceMode = false;
		orthoWide = true;
		Mango.viewMode = 1;

		frame.changeSize(frame.getWidth());
		calculateScreenSliceTransforms();
		updateViewer();
	}

	/**
	 * Causes the main screen slice to be updated.
	 * <p>
	 * Unique to OrthogonalViewer
	 */
	public void updateMainScreenSlice()
	{
		mainImage.updateScreenSlice();
	}

	/**
	 * Public access to all viewers to update
	 */
	public void updateAllViewers()
	{
		Mango.updateAllViewers();
	}

	public void addListener(ViewerListener aListener)
	{
		listeners.add(aListener);
	}

	public void removeListener(ViewerListener aListener)
	{
		listeners.remove(aListener);
	}

	public void addRunningNativeProcess(Process proc)
	{
		nativeProcesses.add(proc);
	}

	public void removeRunningNativeProcess(Process proc)
	{
		nativeProcesses.remove(proc);
	}

	public void notifyAllListenersOfClosing()
	{
		// The live Vector is enumerated, so changes to listeners during notification affect this
		// loop.
		Enumeration<ViewerListener> en = listeners.elements();
		ViewerListener vl;
		while (en.hasMoreElements())
		{
			vl = en.nextElement();
			vl.viewerClosing(this);
		}
	}


	public void pluginOperationCompleted()
	{
		// Once the viewer is cleared, completion callbacks no longer touch the viewer or its
		// frame.
		if (!isCleared())
		{
			updateViewer();
			frame.updateMenu();
		}
	}

	public void setLinkedViewer(OrthogonalViewer aViewer)
	{
		linkedViewer = aViewer;
	}

	public OrthogonalViewer getLinkedViewer()
	{
		return linkedViewer;
	}

	public boolean isWorldMode()
	{
		return toolBox.isWorldMode();
	}

	public boolean isCoordinateMode()
	{
		return (toolBox.getCoordinateType() == 2);
	}

	public boolean isCurrentScreenVolumeIndexTransformMode()
	{
		return toolBoxState.screenVol.isIndexTransformMode();
	}

	public boolean isCurrentScreenVolumeWorldTransformMode()
	{
		return toolBoxState.screenVol.isWorldTransformMode();
	}

	public boolean isCurrentScreenVolumeMMmode()
	{
		return toolBoxState.screenVol.isMMmode();
	}

	public void coordinateTypeSelectionChanged(boolean forceSurfacUpdate)
	{
		super.coordinateTypeSelectionChanged(forceSurfacUpdate);

		if (surfaceRender != null)
		{
			updateSurface();
			updateSurfaceTransform(forceSurfacUpdate);
		}
	}

	public boolean isVOIMode()
	{
		return toolBox.isVOIMode();
	}

	public Coordinate getWorldOrigin()
	{
		return volume.getOrigin();
	}

	//=================================================================
	//================== Interface method definitions =================
	//=================================================================


	public void updateOrigin()
	{
		screenVol.originImage = volume.getOrigin();
		updateOriginDiff();
	}


	public void removeAllOverlays()
	{
		super.removeAllOverlays();
		if (frame != null)
			frame.updateMenu();
	}

	public void removeOverlay(int overlayIndex)
	{
		super.removeOverlay(overlayIndex);
	}

	public void removeOverlay(ScreenVolume aOverlay)
	{
		super.removeOverlay(aOverlay);
		if (frame != null)
			frame.updateMenu();
	}

	public void updateOverlayState(int overlayIndex)
	{
		// Index 0 is the base image. Overlays are numbered from 1, so overlay n is entry n - 1 in
		// the overlay manager.
		if (overlayIndex == 0)
		{
			toolBoxState.overlay = 0;
			toolBoxState.screenVol = screenVol;
		}
		else
		{
			toolBoxState.overlay = overlayIndex;
			toolBoxState.screenVol = overlayManager.getOverlay(overlayIndex - 1);
		}
	
	}

	public void removeCurrentOverlay()
	{
		removeOverlay(toolBoxState.screenVol);
	}

	/**
	 * Rendering mode (if in ROI rendering state)
	 */
	public void setShowROIEdge(boolean bool)
	{
		super.setShowROIEdge(bool);
		// The choice is also stored in Mango's static setting, so it is shared across viewers.
		Mango.viewROIEdge = bool;
	}

	/**
	 * Rendering mode (if in ROI rendering state)
	 */
	public void setShowROIMask(boolean bool)
	{
		super.setShowROIMask(bool);
		Mango.viewROIMask = bool;
	}

	public void setScrollwheelslices(boolean bool)
	{
		super.setScrollwheelslices(bool);
	}

	public void setNearestNeighborInterpolationState(boolean bool)
	{
		int countIndex = 1;

		for (int ctr = 0; ctr < countIndex; ctr++)
		{
			volume.getIndexTransform(ctr);
			Transform.setNearestNeighborState(bool);
		}

		int worldIndex = 1;

		for (int ctr = 0; ctr < worldIndex; ctr++)
		{
			volume.getWorldTransform(ctr);
			Transform.setNearestNeighborState(bool);
		}

		// Screen slices are recomputed so the new interpolation setting shows immediately.
		updateScreenSlices();
	}


	/**
	 * Overlay rendering mode
	 */
	public void setShowOverlay(boolean boolCurrent, boolean boolAll)
	{
		super.setShowOverlay(boolCurrent, boolAll);
		// Only the current-overlay flag is stored in Mango's static setting; boolAll is not.
		Mango.viewOverlayCurrent = boolCurrent;
	}

	public void doClickMenuItem(String name)
	{
		JMenuItem mi = getViewerFrame().getViewerMenu().getMenuItem(name);
		if (mi != null)
		{
			mi.doClick();
		}
		else
		{
			System.err.println("Could not find that menu item!");
		}
	}

	/** Return the {@link LookupTable} for the image at the given index
	 * (0 is the base image, higher indices are overlays).
	 * A value of null may be returned under some circumstances.
	 */
	public LookupTable getLookupTable(int index)
	{
		LookupTable aLUT = null;
		if (index == 0)
		{
			aLUT = screenVol.lutManager.getLookupTable();
		}
		else
		{
			// Overlay indices are shifted by one, as in updateOverlayState. The result is null
			// when no overlay exists at that index.
			ScreenVolume anOverlay = overlayManager.getOverlay(index - 1);
			if (anOverlay != null)
			{
				aLUT = anOverlay.lutManager.getLookupTable();
			}
		}
		return aLUT;
	}

	//=================================================================
	//======================= Temporary files =========================
	//=================================================================

	/** Return a File object of the temporary directory */
	public File getTempDir()
	{
		// The platform suffix is appended to the home directory, or to "." when user.home is not
		// set.
		return new File(System.getProperty("user.home", ".") + getTempDir(PlatformSpecificSafe.isMac, PlatformSpecificSafe.isWindows, PlatformSpecificSafe.isUnix));
	}

	public File getLibDir()
	{
		return Mango.getLibDir();
	}

	public String getTempDir(boolean isMac, boolean isWindows, boolean isUnix)
	{
		if (isMac)
		{
			return "/Documents/MangoTempData";
		}
		else if (isWindows)
		{
			return "\\MangoTempData";
		}
		else if (isUnix)
		{
			return "/Mango/MangoTempData";
		}
		else
		{
			// Returns null when no platform flag is set.
			return null;
		}
	}

	public File getROIGZIPFile()
	{
		return roiFileGZIP;
	}

	public boolean isTempImage()
	{
		return isTempImage;
	}

	public void makeROIGZIPFile()
	{
		// Temporary images never get an ROI file, and roiFileGZIP also stays null when there is no
		// loaded file.
		if (!isTempImage)
		{
			roiFileGZIP = makeFile("_roi", ".nii.gz");
		}
	}

	/** Make this viewer the current viewer in Mango. Note: current viewer might already be set to this viewer */
	public void setAsCurrentViewer()
	{
		// After cleanUp has nulled toolBox and mango, this does nothing.
		if (toolBox != null && mango != null)
		{
			toolBox.setCurrentState(getToolBoxState());
			Mango.setCurrentViewer(this);
			toolBox.updateFocusState();
			repaint();
		}
	}

	/** Sticks the suffix and extension to the source file name.
	 * Returns null if the image was not loaded from a file on disk.
	 */
	protected File makeFile(String suffix, String ext)
	{
		File returnFile = null;
		if (getLoadedFile() != null)
		{
			returnFile = makeFile(getLoadedFile().getName(), suffix, ext);
		}

		return returnFile;
	}

	/**
	 * The directory always comes from the loaded file, even when fileName differs. Returns null
	 * when the image was not loaded from disk.
	 */
	protected File makeFile(String fileName, String suffix, String ext)
	{
		File returnFile = null;
		if (getLoadedFile() != null)
		{
			// in case original image came from a different directory
			String fileDir = getLoadedFile().getParent();
			File directory = getLoadedFile().getParentFile();

			// If the source file's directory is not writable, the file goes to the desktop
			// directory instead.
			boolean canCreate = Mango.writeTest(directory);

			if (!canCreate)
			{ // roi cannot be created in the parent directory; so save it to the
				// desktop
				fileDir = Mango.getDesktopDir().toString();
			}

			// Everything from the first "." is stripped, so "brain.nii.gz" with "_roi" and
			// ".nii.gz" gives "brain_roi.nii.gz".
			if (fileName.indexOf(".") != -1) // if got file extension then strip
			{
				returnFile = new File(fileDir, fileName.substring(0, fileName.indexOf(".")) + suffix + ext);
			}
			else
			{ // doesn't have extension
				returnFile = new File(fileDir, fileName + suffix + ext);
			}

			// Existing names are not overwritten. Numbering starts at 2, giving
			// "brain_roi2.nii.gz", then "brain_roi3.nii.gz", and so on until a free name is found.
			int ctr = 2;

			while (returnFile.exists())
			{
				if (fileName.indexOf(".") != -1) // if got file extension then strip
				{
					returnFile = new File(fileDir, fileName.substring(0, fileName.indexOf(".")) + suffix + ctr + ext);
				}
				else
				{ // doesn't have extension
					returnFile = new File(fileDir, fileName + suffix + ctr + ext);
				}

				ctr++;
			}
		}

		return returnFile;
	}

	public boolean isDead()
	{
		return isDead;
	}

	public void setAsDead()
	{
		isDead = true;
	}

	public boolean close()
	{
		// A second call while a close is already in progress returns true at once, without
		// prompting again or notifying listeners twice.
		if (!isClosing())
		{
			setClosing(true);

			// Listeners hear viewerClosing before the user answers the save prompt, so they are
			// told even when the close is then cancelled.
			notifyAllListenersOfClosing();

			int option = JOptionPane.YES_OPTION;

			if (canBeSaved())
			{
				option = JOptionPane.showConfirmDialog(frame, "Save changes before closing?   ", getImageTitle(), JOptionPane.YES_NO_CANCEL_OPTION);

				// 0 is YES (save first, then close via closeOnSave), 1 is NO (discard and clean
				// up), anything else is cancel or a dismissed dialog, which clears the closing
				// flag and reports false.
				if (option == 0)
				{
					closeOnSave = true;
					saveImage();
				}
				else if (option == 1)
				{
					cleanUp();
				}
				else
				{
					setClosing(false);
					return false;
				}
			}
			else
			{
				cleanUp();
			}
		}
		return true;
	}

	private void cleanUp()
	{
		try
		{
			if (frame != null)
				frame.setTitle("Closing...");

			Mango.printToConsole("Image [" + getImageTitle() + "] " + "closed" + "\n");

			// Any native processes started for this viewer are destroyed so none outlive it.
			if (nativeProcesses.size() > 0)
			{
				Enumeration<Process> en = nativeProcesses.elements();

				while (en.hasMoreElements())
				{
					(en.nextElement()).destroy();
				}
			}

			// The progress bar is set to complete before its reference is dropped.
			if (pbIndeterminate != null)
			{
				pbIndeterminate.setIndeterminateMode(false);
				pbIndeterminate.setValue(100);
				pbIndeterminate = null;
			}

			// Shared text fields are refreshed only when this viewer's state is the one the
			// toolbox shows and the user has edited min or max; this must run before clear(),
			// which nulls frame.
			if ((toolBox.textFieldMinTouched || toolBox.textFieldMaxTouched) && toolBoxState == toolBox.getCurrentState())
			{
				if ((frame.getState() & JFrame.ICONIFIED) == 0)
				{ // skip if window is minimized
					toolBox.updateTextFields();
				}
			}

			Mango.resultsManager.replaceViewerWithString(this);

			if (windowManager != null)
			{
				windowManager.closeAllAssociatedWindows();
				windowManager = null;
			}

			ScreenVolume[] allOverlays;

			// The base volume is cleared and unhooked before the overlays, and each overlay volume
			// also drops this viewer as a listener.
			screenVol.clear();
			volume.removeListener(this);

			if (overlayManager != null)
			{
				allOverlays = overlayManager.getAllOverlays();

				for (int ctr = 0; ctr < allOverlays.length; ctr++)
				{
					if (allOverlays[ctr] != null)
					{
						allOverlays[ctr].getVolume().removeListener(this);
						allOverlays[ctr].clear();
					}
				}
			}

			// The volume is marked as being killed before background loading is stopped.
			volume.setAsBeingKilled();
			volume.stopBackgroundLoading();

			clear();

			if (surfaceRender != null)
			{
				surfaceRender.clear();
				surfaceRender = null;
			}

			mango.removeViewer(this);
			linkedViewer = null;

			roiBuffer3D = null;
			roiBuffer = null;

			roiFileGZIP = null;
			setLoadedURI(null);

			toolBox = null;

			// While the application exits, closing one viewer starts closing the next; mango must
			// still be set here, since it is nulled just below.
			if (mango.isExiting())
				mango.closeNextViewer();

			mango = null;

			System.gc();
			System.gc();

		}
		catch (Exception ex)
		{
			System.err.println("Error on closing!");
			System.err.println(ex.getMessage());
			ex.printStackTrace();
			try
			{
				clear();
				mango.removeViewer(this);
				linkedViewer = null;
			}
			catch (Exception ex2)
			{
				System.err.println("Error on closing!");
				System.err.println(ex2.getMessage());
			}
		}
	}

	//--------------------------------------------------------
	//--------------- Create new image method(s) -------------
	//--------------------------------------------------------

	public ViewerController addNewImage(ImageDimensions id, VoxelDimensions vd, String orientation, String name)
	{
		return mango.addViewer(id, vd, orientation, name);
	}

	public ViewerController addNewImage(ImageDimensions id, VoxelDimensions vd, ImageRange ir, ByteBuffer[] bufs, String orientation, String name)
	{
		return mango.addViewer(id, vd, ir, bufs, orientation, name);
	}

	//--------------------------------------------------------
	//--------- Get info about other open images methods -----
	//--------------------------------------------------------

	public MangoImage[] getOtherMangoImages()
	{
		OrthogonalViewer[] allViewers = Mango.getAllSliceViewers(this, false);
		MangoImage[] otherMangos = null;

		// Returns null rather than an empty array when there are no other slice viewers.
		if (allViewers != null && allViewers.length > 0)
		{
			otherMangos = new MangoImage[allViewers.length];

			for (int ctr = 0; ctr < allViewers.length; ctr++)
			{
				otherMangos[ctr] = allViewers[ctr].getBaseMangoImage();
			}
		}

		return otherMangos;
	}

	public MangoROI[] getOtherMangoROIs()
	{
		OrthogonalViewer[] allViewers = Mango.getAllSliceViewers(this, false);
		MangoROI[] otherMangoROIs = null;

		// Returns null rather than an empty array when there are no other slice viewers.
		if (allViewers != null && allViewers.length > 0)
		{
			otherMangoROIs = new MangoROI[allViewers.length];

			for (int ctr = 0; ctr < allViewers.length; ctr++)
			{
				otherMangoROIs[ctr] = allViewers[ctr].getMangoROI();
			}
		}

		return otherMangoROIs;
	}

	public void clear()
	{
		try
		{
			super.clear();

			// The viewer is detached from the syncer before the syncer reference is dropped, so it
			// is no longer synchronised.
			if (viewerSyncer != null)
			{
				viewerSyncer.removeViewer(this);
				viewerSyncer = null;
			}

			startLocation = null;
			startSize = null;
			toolBoxState = null;

			listeners.removeAllElements();
			// After clear() the listener vector is gone, so listeners must not be added or removed
			// afterwards.
			listeners = null;

			if (surfaceRender != null)
			{
				surfaceRender.clear();
				surfaceRender = null;
			}

			// The frame is cleared last. Methods that update the menu check frame for null because
			// of this.
			if (frame != null)
			{
				frame.clear();
				frame = null;
			}
		}
		catch (Exception ex)
		{
			System.err.println("OrthogonalViewer.clear(): " + ex.getMessage());
		}
	}
	
	//LUT
	public void updatelutManager()
	{
		// The current max and min are reapplied, with both forced, to rebuild the table.
		screenVol.lutManager.updateLUT(screenVol.lutManager.getMaxLUT(), screenVol.lutManager.getMinLUT(), true);
		paintAllSlices();
	}
	
	public void updateMinLUT(int minLUTnew)
	{
		screenVol.lutManager.updateMinLUT(minLUTnew);
		paintAllSlices();
	}

	public void updateMaxLUT(int maxLUTnew)
	{
		screenVol.lutManager.updateMaxLUT(maxLUTnew);
		paintAllSlices();
	}

	public void updateLUT(int maxLUTnew, int minLUTnew)
	{
		screenVol.lutManager.updateLUT(maxLUTnew, minLUTnew, false);
		paintAllSlices();
	}

	public void updateLUT(int maxLUTnew, int minLUTnew, boolean forceDoBoth)
	{
		screenVol.lutManager.updateLUT(maxLUTnew, minLUTnew, forceDoBoth);
		paintAllSlices();
	}

	public void updateROISlices(boolean preUpdateOnly)
	{
		super.updateROISlices(preUpdateOnly);
		if (!preUpdateOnly && frame != null)
			frame.updateMenu();
	}

	public void deselectAllROIs()
	{
		super.deselectAllROIs();
		if (frame != null)
			frame.updateMenu();
	}

	public void selectAllROIs()
	{
		super.selectAllROIs();
		if (frame != null)
			frame.updateMenu();
	}

	/** Increments the shared ROI tool size (Mango.roiToolSize, a static variable) and refreshes the main image. */
	public void incrementROIToolSize()
	{
		// The tool size is static and shared by all viewers, and it has no upper bound here. The
		// structure element is rebuilt before any fill, so a fill in progress uses the new size.
		Mango.roiToolSize++;
		mainImage.updateStructureElement();
		if (mainImage.isPressed())
		{
			mainImage.doROIFill();
		}
		mainImage.repaint();
	}

}
