package edu.garsalio.ric.mango;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIClipboardUser;
import edu.garsalio.ric.visualization.ShapeData;
import edu.garsalio.ric.visualization.SurfaceBuildParameters;
import edu.garsalio.ric.visualization.SurfaceOverlay;
import edu.garsalio.ric.visualization.SurfaceRender;
import edu.garsalio.ric.visualization.SurfaceRenderFrame;
import edu.garsalio.ric.visualization.SurfaceViewerFrame;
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
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.KeyListener;
import java.awt.image.LookupTable;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Vector;

import javax.media.j3d.J3DBuffer;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class OrthogonalViewer extends SurfaceViewer
	implements ImageStatsUser, KeyListener, VolumeUser, VolumeListener, ROIClipboardUser, ViewerController, LOIShapeUser, POIUser, Capturable {


	private static final long serialVersionUID = 1L;
	
	
	
	/**
	 * The viewer frame
	 */
	private ViewerFrame frame;
	
	
	
	/**
	 * Another viewer linked with this viewer
	 */
	private OrthogonalViewer linkedViewer;
	
	
	
	/**
	 * The Mango object
	 */
	private Mango mango;
	
	
	
	/**
	 * The Toolbox
	 */
	private ToolBox toolBox;
	
	
	
	protected ViewerWindowManager windowManager;
	
	
		
	/**
	 * Listeners which will be notified when this viewer is about to close
	 */
	private Vector<ViewerListener> listeners = new Vector<ViewerListener>();
	
	
	
	/**
	 * References to native code processes running in this viewer used to destroy them on close
	 */
	private Vector<Process> nativeProcesses = new Vector<Process>();
	
	
	
	/**
	 * The ViewerSyncer for this viewer
	 */
	protected ViewerSyncer viewerSyncer;
	
	
	
	/**
	 * This viewer's tool box state
	 */
	private ToolBoxState toolBoxState;

	
	
	/**
	 * Location to start viewer window
	 */
	protected Point startLocation;


	
	/**
	 * Size to start viewer window
	 */
	protected Dimension startSize;
	
	
	
	/**
	 * File of ROI
	 */
	private File roiFileGZIP;
	
	
	
	/**
	 * The start operation
	 */
	private Operation startOperation;
	
	
	
	/**
	 * File chooser for saving files
	 */
	private FileSaveAsChooser saveAsAfterRangeUpdate;
	
	
	
	/**
	 * Origin differences
	 */
	private int xDiffOrigin;
	private int yDiffOrigin;
	private int zDiffOrigin;
	
	
	
	/**
	 * Whether to add this viewer's frame to the Mango frame
	 */
	private boolean addToFrame;
	
	
	
	/**
	 * Whether the main image of this viewer is saved to disk
	 */
	private boolean imageSaved;
	
		
	
	/**
	 * Whether to close image on save
	 */
	private boolean closeOnSave;
	
	

	/**
	 * Clear ROI when current copied
	 */
	private boolean clearROIAfterCopy;
	
	
	
	/**
	 * The volume will be saved
	 */
	private boolean volumeWillBeSaved;
	
	
	
	/**
	 * Whether the ROI manager will be saved
	 */
	private boolean roiManagerWillBeSaved;
	
	
	
	/**
	 * If true then this viewer is being closed or has been closed
	 */
	private boolean isDead;
	

	
	/**
	 * Single slice view mode or not
	 */
	private boolean singleSliceMode;
	
	
	
	/**
	 * Multi slice view mode or not
	 */
	private boolean multiSliceMode;
	
	
	
	/**
	 * Original axial, coronal, sagittal view mode or not
	 */
	private boolean orthoSliceMode;
	
	
	
	/**
	 * This image is a temp image
	 */
	private boolean isTempImage;
	
	
	
	/**
	 * Whether to load the next time point after a revert
	 */
	private boolean loadNextAfterRevert;
	
	
	
	/**
	 * Whether to check for the range when loading in the background
	 */
	private boolean checkRangeForBackgroundLoad;
	
	
	
	/**
	 * Whether to set the range for the background loaded data
	 */
	private boolean backgroundLoadRangeCheck;
	
	
	
	/**
	 * Whether the post-load time series state has been updated
	 */
	private boolean updatedPostLoadTimeseries;
	

	
	/**
	 * Whether volume is going to be reloaded or not
	 */
	protected boolean volumeWillBeReloaded;

	
	
	protected boolean revertingToSaved;
	
	
	
	protected static final int GAP = 2;
	
	
	
	/**
	 * The 3D ROI file extension
	 */
	public static String ROI_3D_FILE_EXTENSION = ".r3d";
	
	
	
	/**
	 * The work file extension
	 */
	public static String WORK_FILE_EXTENSION = ".wrk";
	
	
	
	/**
	 * The secondary work file extension
	 */
	public static String SECONDARY_WORK_FILE_EXTENSION = ".wr2";

	
	
	
	public OrthogonalViewer(Mango mango, Point startLocation, Dimension startSize, boolean addToFrame) {
		super(mango, Mango.toolBox);
		
		this.mango = mango;
		this.toolBox = Mango.toolBox;
		this.startLocation = startLocation;
		this.startSize = startSize;
		this.addToFrame = addToFrame;
		// A new viewer starts in ortho mode. The mode setters keep exactly one of the three mode
		// flags true.
		this.orthoSliceMode = true;
		this.singleSliceMode = false;
		this.multiSliceMode = false;

	}
	
	
	
	/**
	 * Whether the given volume is this viewer's volume
	 * @param aVol
	 */
	public boolean isOverlay(Volume aVol) {
		// Compared by identity, so only this exact Volume instance matches.
		return aVol == getVolume();
	}
		

	
	 /**
	  * Pass the sticky request on to the viewer frame
	  * @param aSurfRender
	  */
	 @Override
	 public void doSticky(SurfaceRender aSurfRender) {
		 frame.doSticky(aSurfRender);
	 }
	 
	 
	 
	/**
	 * Make a new surface render frame
	 */
	@Override
	public SurfaceViewerFrame makeSurfaceFrame(SurfaceRender aSurfaceRender, Point aStartPoint, Dimension aStartDim) {
		return new SurfaceRenderFrame(aSurfaceRender, aStartPoint, aStartDim, getLoadedFile().getName());
	}

	
	
	public boolean isSingleSliceMode() {
		return singleSliceMode;
	}
	
	
	
	public boolean isMultiSliceMode() {
		return multiSliceMode;
	}

	
	
	@Override
	public boolean isOrthoSliceMode() {
		return orthoSliceMode;
	}
	

	
	/**
	 * Build a surface using the given parameters
	 * @param params
	 */
	@Override
	public void buildSurface(SurfaceBuildParameters params) {
		
		// The native render libraries are prepared once, before the first SurfaceRender is
		// created.
		if (!SurfaceExtensionsLoader.surfaceRenderLibrariesLoaded()) {
			SurfaceExtensionsLoader.prepLibraries();
		}
		
		if (surfaceRender == null) {
			
			try {
				// surfaceRender is assigned before the build runs. If buildSurface throws, the
				// field stays set, and later calls take the reuse branch below.
				surfaceRender = new SurfaceRender(this);
				surfaceRender.buildSurface(params);
			
				associateWindow(surfaceRender);
				
			} catch (Exception ex) {
				System.err.println("buildSurface(): "+ex.getMessage());
			}
			
		} else {
			
			// A build request that arrives while the surface is still being created is dropped.
			if (!surfaceRender.isCreating()) {
				surfaceRender.getFrame().setVisible(true);
				surfaceRender.setAddOverlaysWhenFinishedBuilding(true);
				surfaceRender.buildSurface(params);
			}
			
		}
		
		mango.updateAllFunctionHotKeys();
	}
	
	
	
	/**
	 * Builds a surface using the current set threshold values
	 */
	public void buildSurface() {
		
		// The threshold comes from the screen min/max currently displayed. featureError is 20% of
		// the mean dimension; sizes 256, 256 and 128 give (640 / 3) * 0.2 ≈ 42.67.
		SurfaceBuildParameters params = new SurfaceBuildParameters(volume);
		params.thresholdMin = (float)screenVol.getScreenMin();
		params.thresholdMax = (float)screenVol.getScreenMax();
		params.featureError = (float)(((volume.getXSize() + volume.getYSize() + volume.getZSize()) / 3.0) * 0.2);
		
		buildSurface(params);
	}
	
	
	
	/**
	 * Build a surface using file data
	 * @param allPoints
	 * @param allNormals
	 * @param allIndices
	 * @param rotation
	 * @param zoom
	 * @param zoomScroll
	 * @param translation
	 * @param asIndices
	 * @param allOverlays
	 * @param shapes
	 * @param formatString
	 */
	public void buildSurface(J3DBuffer allPoints, J3DBuffer allNormals, int[] allIndices,
			float[] rotation, float[] zoom, float[] zoomScroll, float[] translation, boolean asIndices,
			Vector<SurfaceOverlay> allOverlays, final ShapeData[] shapes, String formatString) {
		
		if (!SurfaceExtensionsLoader.surfaceRenderLibrariesLoaded()) {
			SurfaceExtensionsLoader.prepLibraries();
		}
		
		if (surfaceRender == null) {

			try {
				surfaceRender = new SurfaceRender(this);
				surfaceRender.setSurfaceFromFile(rotation, zoom, zoomScroll, translation, allPoints, allNormals, allIndices, asIndices, allOverlays, formatString);
				
				// On first creation, shape data and window association are posted to the event
				// thread. On reuse they happen at once, on the calling thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						surfaceRender.setShapeData(shapes);
						associateWindow(surfaceRender);
					}
				});
				
			} catch (Exception ex) {
				System.err.println(ex.getMessage());
			}

		} else {
			
			surfaceRender.getFrame().setVisible(true);
			surfaceRender.setSurfaceFromFile(rotation, zoom, zoomScroll, translation, allPoints, allNormals, allIndices, asIndices, allOverlays, formatString);
			surfaceRender.setShapeData(shapes);
			
		}
		
		mango.updateAllFunctionHotKeys();
	}
	
	
	
	/**
	 * Add shape to the surface
	 * @param allPoints
	 * @param allNormals
	 * @param allIndices
	 * @param shapeName
	 * @param rgb
	 * @param asIndices
	 * @param allOverlays
	 */
	public void addShapeToSurface(J3DBuffer allPoints, J3DBuffer allNormals, int[] allIndices,
			String shapeName, float[] rgb,
			boolean asIndices, Vector<SurfaceOverlay> allOverlays) {
		
		// Only an existing surface can take extra shapes. With no surface the call does nothing.
		if (surfaceRender != null) {
			try {
				surfaceRender.addShapeFromFile(allPoints, allNormals, allIndices, shapeName, rgb, asIndices, allOverlays);
			} catch (Exception ex) {
				System.err.println(ex.getMessage());
			}
		}
	}
	

	
	public void setToSingleSliceMode() {
		
		singleSliceMode = true;
		multiSliceMode = false;
		orthoSliceMode = false;
		
		Mango.viewSingleSliceMode = true;
		
		frame.changeSize(frame.getWidth());	//resize the frame for the new view mode
	}
	
	

	public void setToMultiSliceMode() {
		
		singleSliceMode = false;
		multiSliceMode = true;
		orthoSliceMode = false;
		
		// Crosshairs are hidden on entering multi-slice mode, and neither mode setter below turns
		// them back on. Unlike the other two modes, this one leaves Mango.viewSingleSliceMode
		// unchanged.
		super.setShowMainCrosshairs(false);
		mainImage.setShowCrosshairs(false);	//remove crosshairs
		
		frame.changeSize(frame.getWidth());	//resize the frame for the new view mode
	}
	

	
	public void setToOrthoSliceMode() {
		
		singleSliceMode = false;
		multiSliceMode = false;
		orthoSliceMode = true;
		
		Mango.viewSingleSliceMode = false;
		
		frame.changeSize(frame.getWidth());	//resize the frame for the new view mode
	}		
		
	
	
	/**
	 * Update only the main screen slice
	 */
	public void updateMainScreenSlice() {
		mainImage.updateScreenSlice();
	}
	
	
	
	/**
	 * Update all open viewers
	 */
	public void updateAllViewers() {
		Mango.updateAllViewers();
	}

	
	
	/**
	 * Add listener which gets notifed when this viewer is about to close
	 * @param aListener
	 */
	public void addListener(ViewerListener aListener) {
		listeners.add(aListener);
	}
	
	
	
	/**
	 * Remove a viewer listener
	 * @param aListener
	 */
	public void removeListener(ViewerListener aListener) {
		listeners.remove(aListener);
	}
	

	
	/**
	 * Add a running process to be referenced incase it must be destroyed when closing
	 * @param aProcess
	 */
	public void addRunningNativeProcess(Process aProcess) {
		nativeProcesses.add(aProcess);
	}
	
	
	
	/**
	 * Remove a running process reference
	 * @param aProcess
	 */
	public void removeRunningNativeProcess(Process aProcess) {
		nativeProcesses.remove(aProcess);
	}
	
	
	
	/**
	 * Notify all listeners of closing
	 */
	public void notifyAllListenersOfClosing() {
		
		Enumeration<ViewerListener> en = listeners.elements();
		
		while (en.hasMoreElements()) {
			ViewerListener vl = (ViewerListener)en.nextElement();
			vl.viewerClosing(this);
		}
	}

	
	
	/**
	 * When a plugin operation has completed update the viewer and the ViewerFrame menu
	 */
	@Override
	public void pluginOperationCompleted() {

		if (!isCleared()) {
			updateViewer();
			frame.updateMenu();
		}
	}
	


	/**
	 * Sets a linked viewer for this viewer.
	 * @param aViewer this viewer will be linked with
	 */
	public void setLinkedViewer(OrthogonalViewer aViewer) {
		linkedViewer = aViewer;
	}
	


	/**
	 * Returns the viewer's linked viewer
	 */
	public OrthogonalViewer getLinkedViewer() {
		return linkedViewer;
	}
	
	

	/**
	 * Is ToolBox world mode? Is the coordinate mode world?
	 * @return
	 */
	public boolean isWorldMode() {
		return toolBox.isWorldMode();
	}
	
	
	
	/**
	 * Does the toolbox use the coordinate type?
	 */
	public boolean isCoordinateMode() {
		return (toolBox.getCoordinateType() == 2);
	}
	
	
	
	/**
	 * Is the current screen volume in index transform mode?
	 */
	public boolean isCurrentScreenVolumeIndexTransformMode() {
		return toolBoxState.screenVol.isIndexTransformMode();
	}
	
	
	
	/**
	 * Is the current screen volume in world transform mode?
	 */
	public boolean isCurrentScreenVolumeWorldTransformMode() {
		return toolBoxState.screenVol.isWorldTransformMode();
	}
	
	
	
	/**
	 * Is the current screen volume in MM mode?
	 */
	public boolean isCurrentScreenVolumeMMmode() {
		return toolBoxState.screenVol.isMMmode();
	}
	
	
	
	@Override
	public void coordinateTypeSelectionChanged(boolean forceSurfaceUpdate) {
		
		super.coordinateTypeSelectionChanged(forceSurfaceUpdate);
		
		// Surface menus and transforms are refreshed only when a surface has been built.
		if (surfaceRender != null) {
			surfaceRender.getSurfaceViewerFrame().updateShapesMenu();
			updateSurface();
			updateSurfaceTransform(forceSurfaceUpdate);
		}
	}
	

	
	/**
	 * Is the VOI (volume of interest) mode in effect?
	 */
	public boolean isVOIMode() {
		return toolBox.isVOIMode();
	}
	
	
	
	/**
	 * Sets the image origin
	 * @param coor
	 */
	public void setWorldOrigin(Coordinate coor) {
		setImageOrigin(coor);
	}
	
	
	
	/**
	 * Gets the origin of the main image
	 * @return origin
	 */
	public Coordinate getWorldOrigin() {
		return volume.getOrigin();
	}

	
	
	@Override
	public void removeAllOverlays() {
		super.removeAllOverlays();
		
		if (frame != null) {
			frame.updateMenu();
		}
	}
			


	@Override
	public void updateOrigin() {
		
		screenVol.originImage = volume.getOrigin();
		updateOriginDiff();
	}
	
	
	
	@Override
	public void removeOverlay(int anOverlay) {
		//anOverlay = overlay index 
		super.removeOverlay(anOverlay);
	}
	
	
	
	@Override
	public void removeOverlay(ScreenVolume aOverlay) {

		super.removeOverlay(aOverlay);
		
		if (frame != null) {
			frame.updateMenu();
		}
	}

	
	
	@Override
	public void updateOverlayState(int anOverlay) {
		
		// 0 means the main image. Other values are 1-based overlay numbers, while overlayManager
		// is 0-based, hence anOverlay-1.
		if (anOverlay == 0) {
			toolBoxState.overlay = 0;
			toolBoxState.screenVol = screenVol;
		} else {
			toolBoxState.overlay = anOverlay;
			toolBoxState.screenVol = overlayManager.getOverlay(anOverlay-1);
		}
	}

	
	
	public void removeCurrentOverlay() {
		removeOverlay(toolBoxState.screenVol);
	}
	
	
	
	/**
	 * Removes the current transform
	 */
	public void removeCurrentTransform() {
		
		// Users are notified while the current index still names the transform being removed. The
		// current transform then falls back to index 0 in either mode.
		if (toolBox.isWorldMode()) {
			
			//first notify users of the transform's removal
			volume.getWorldTransform(volume.getCurrentWorldTransformIndex()).notifyUsersOfRemove();
			volume.removeCurrentWorldTransform();
			volume.setCurrentWorldTransform(0);
			screenVol.indexTransform = 0;
			
		} else {
			//first notify users of the transform's removal
			volume.getIndexTransform(volume.getCurrentIndexTransformIndex()).notifyUsersOfRemove();
			volume.removeCurrentIndexTransform();
			volume.setCurrentIndexTransform(0);
			screenVol.indexTransform = 0;
		}
		
		toolBox.updateTransformButton();
		toolBox.updateTransformPopupMenu();
		updateTransformMode();
		updateScreenSlices();
	}
	
	
	
	@Override
	public void setShowROIEdge(boolean aState) {
		super.setShowROIEdge(aState);
		// The global Mango view flags are written as well, so viewers opened later start with the
		// same setting.
		Mango.viewROIEdge = aState;
	}
	
	
	
	@Override
	public void setShowROIMask(boolean aState) {
		super.setShowROIMask(aState);
		Mango.viewROIMask = aState;
	}
	
	
	
	/**
	 * For all the transforms, either use or do use nearest neighbor interpolation
	 * @param aState
	 */
	public void setNearestNeighborInterpolationState(boolean aState) {
		
		//index transforms
		int transformCount = volume.getNumIndexTransforms();
		// Applies to every index and world transform, not only the current one.
		for (int ctr = 0; ctr < transformCount; ctr++) {
			Transform transform = volume.getIndexTransform(ctr);
			transform.setNearestNeighborState(aState);
		}
		
		//world transforms
		transformCount = volume.getNumWorldTransforms();
		for (int ctr = 0; ctr < transformCount; ctr++) {
			Transform transform = volume.getWorldTransform(ctr);
			transform.setNearestNeighborState(aState);
		}
		
		updateScreenSlices();
	}

	
	
	@Override
	public void setShowOverlay(boolean boolCurrent, boolean boolAll) {
		super.setShowOverlay(boolCurrent, boolAll);
		Mango.viewOverlayCurrent = boolCurrent;
	}
	
	
	
	/**
	 * Mimic a button or menu click
	 * @param menuItemText
	 */
	public void doClickMenuItem(String menuItemText) {
		
		// Items are looked up by their visible text. An unknown text only logs a message and
		// clicks nothing.
		JMenuItem mi = getViewerFrame().getViewerMenu().getMenuItem(menuItemText);

		if (mi != null) {
			mi.doClick();
		} else {
			System.err.println("Could not find that menu item!");
		}
	}

	
	
	/**
	 * Get the lookup table of the main image (0) or of an overlay (1-based)
	 * @return lookup table
	 */
	public LookupTable getLookupTable(int anOverlay) {

		LookupTable aLUT = null;
		
		// Same numbering as updateOverlayState. Returns null when the overlay index has no screen
		// volume.
		if (anOverlay == 0) {
			aLUT = screenVol.lutManager.getLookupTable();
		} else {
			ScreenVolume anOverlayScreenVol = overlayManager.getOverlay(anOverlay-1);
			
			if (anOverlayScreenVol != null) {
				aLUT = anOverlayScreenVol.lutManager.getLookupTable();
			}
		}
		
		return aLUT;
	}

	
	
	/**
	 * Returns the temp dir
	 */
	public File getTempDir() {
		
		// The platform subpath is appended to the user home, or to "." if user.home is unset. The
		// Mac check wins over Windows, and Windows over Unix.
		return new File(
			System.getProperty("user.home", ".") +
			getTempDir(
				PlatformSpecific.isMac,
				PlatformSpecific.isWindows,
				PlatformSpecific.isUnix)
		);
	}
	
	
	
	/**
	 * Returns the lib dir
	 */
	public File getLibDir() {
		return Mango.getLibDir();
	}

	
	
	/**
	 * Get the temp dir
	 * 
	 * @param isMac
	 *            is on a mac
	 * @param isWindows
	 *            is on a PC
	 * @param isUnix
	 *            is on a Unix
	 * 
	 * @return temp dir
	 */
	public String getTempDir(boolean isMac, boolean isWindows, boolean isUnix) {

		if (isMac) {
			return "/Documents/MangoTempData";
		} else if (isWindows) {
			return "\\MangoTempData";
		} else if (isUnix) {
			return "/Mango/MangoTempData";
		}

		return null;
	}

	
	
	/**
	 * Gets the gzipped ROI file associated with this viewer
	 * @return
	 */
	public File getROIGZIPFile() {
		return roiFileGZIP;
	}
	
	

	@Override
	public boolean isTempImage() {
		return isTempImage;
	}
	
	
	
	/**
	 * Makes a roi_image.nii.gz file used to store the ROI image for this viewer
	 */
	public void makeROIGZIPFile() {
		
		// Temp images never get an ROI file, so roiFileGZIP keeps its previous value. For a loaded
		// "brain.nii" the file is "brain_roi.nii.gz" in the same folder, or a numbered variant.
		if (!isTempImage) {
			roiFileGZIP = makeFile("_roi", ".nii.gz");
		}
	}
	
	
	
	/**
	 * Makes this viewer the current viewer
	 */
	public void setAsCurrentViewer() {
		
		// After cleanUp, toolBox and mango are null, so a closed viewer can no longer become the
		// current viewer.
		if (toolBox != null && mango != null) {
			toolBox.setCurrentState(getToolBoxState());
			Mango.setCurrentViewer(this);
			toolBox.updateFocusState();
			repaint();
		}
	}
	


	/**
	 * This method is used to make any ROI or work files or other files associated
	 * with a given viewer, with the appended string 'anAppndName' and files
	 * extension 'anExt'.
	 * 
	 * @param anAppndName
	 * @param anExt
	 * @return 
	 */
	protected File makeFile(String anAppndName, String anExt) {
		
		File returnFile = null;
		
		if (getLoadedFile() != null) {
			returnFile = makeFile(getLoadedFile().getName(), anAppndName, anExt);
		}
		
		return returnFile;
	}


	
	/**
	 * Builds the file name from the image name cut at its first dot, so "brain.nii.gz" with "_roi"
	 * and ".nii.gz" gives "brain_roi.nii.gz". If the image's folder fails the write test, the file
	 * goes on the desktop instead. Returns null when no file is loaded.
	 */
	protected File makeFile(String imageName, String anAppndName, String anExt) {
		
		File returnFile = null;
		String fileDir;

		if (getLoadedFile() != null) {
			
			fileDir = getLoadedFile().getParent();
			
			File directory = getLoadedFile().getParentFile();
			boolean canCreate = Mango.writeTest(directory);

			if (!canCreate) {
				fileDir = Mango.getDesktopDir().toString();
			}

			if (imageName.indexOf(".") != -1) {
				returnFile = new File(fileDir, imageName.substring(0, imageName.indexOf(".")) + anAppndName + anExt);
			} else {
				returnFile = new File(fileDir, imageName + anAppndName + anExt);
			}
			
			// Numbering starts at 2, so later names are "brain_roi2.nii.gz", "brain_roi3.nii.gz"
			// and so on until a name is free. This picks an unused name but does not create the
			// file.
			int ctr = 2;
			while (returnFile.exists()) {
				if (imageName.indexOf(".") != -1) {
					returnFile = new File(fileDir, imageName.substring(0, imageName.indexOf(".")) + anAppndName + ctr + anExt);
				} else {
					returnFile = new File(fileDir, imageName + anAppndName + ctr + anExt);
				}
				
				ctr++;
			}
		}
		
		return returnFile;
	}
	
	
	
	/**
	 * If true then this viewer is being closed or has been closed
	 */
	public boolean isDead() {
		return isDead;
	}
	
	
	
	/**
	 * Sets the viewer as dead or that it is being closed
	 */
	public void setAsDead() {
		isDead = true;
	}
	

	
	/**
	 * Close the viewer
	 */
	public boolean close() {
		
		// A second close request while one is in progress does nothing and still returns true.
		// Only Cancel, or dismissing the dialog, returns false and resets the closing flag.
		if (!isClosing()) {
			
			setClosing(true);
			// Listeners hear viewerClosing before the save prompt, so they have already been told
			// even if the user then cancels.
			notifyAllListenersOfClosing();
		
			// 0 is the same value as JOptionPane.YES_OPTION. When nothing needs saving, the
			// default is never compared.
			int option = 0;
	
			if (canBeSaved()) {
				option = JOptionPane.showConfirmDialog(frame, "Save changes before closing?   ",
						getImageTitle(), JOptionPane.YES_NO_CANCEL_OPTION);
				
				if (option == JOptionPane.YES_OPTION) {
					
					closeOnSave = true;
					// cleanUp is not called on this path. Closing is left to the save, which
					// finishes it only if the image is actually written.
					saveImage();	//will close when done if image is actually saved

				} else if (option == JOptionPane.NO_OPTION) {
					cleanUp();

				} else {
					setClosing(false);
					return false;
				}
	
			} else {
				cleanUp();
			}
			
		}
		
		return true;
	}
	

	
	/**
	 * Clean up all the threads and references before closing
	 */
	private void cleanUp() {
		
		try {
			
			if (frame != null) {
				frame.setTitle("Closing...");
			}
			
			// Steps run in a fixed order. Processes, progress bar and toolbox fields are handled
			// first, while frame, toolBox and toolBoxState are still set. After that come the
			// associated windows and listeners, then the volume, and references are nulled last.
			Mango.printToConsole("Image ["+getImageTitle()+"] closed" + "\n");
			
			//Destroy any running processes
			if (nativeProcesses.size() > 0) {
				Enumeration<Process> en = nativeProcesses.elements();
				while (en.hasMoreElements()) {
					Process aProcess = en.nextElement();
					aProcess.destroy();
				}
			}
			
			//Stop the indeterminate progress bar
			if (pbIndeterminate != null) {
				pbIndeterminate.setIndeterminateMode(false);
				pbIndeterminate.setValue(100);
				pbIndeterminate = null;
			}
			
			//Update the toolbox text fields if they were touched and this viewer's state is the current state
			if ((toolBox.textFieldMinTouched || toolBox.textFieldMaxTouched) && (toolBoxState == toolBox.getCurrentState())) {

				// ICONIFIED is a bit in the frame state, so it is tested with a mask rather than
				// by equality.
				if ((frame.getState() & Frame.ICONIFIED) == 0) {
					//Don't do this if the frame is iconified
					toolBox.updateTextFields();
				}
			}
			
			//Replace references to this viewer in the results manager
			Mango.resultsManager.replaceViewerWithString(this);
			
			//Close all the windows managed by the window manager
			if (windowManager != null) {
				windowManager.closeAllAssociatedWindows();
				windowManager = null;
			}
			
			// The main and overlay volumes stop sending events to this viewer before clear()
			// releases the state those events would touch.
			screenVol.clear();
			volume.removeListener(this);
			
			//Remove any overlays listeners
			int iOverlay, totalOverlays;

			if (overlayManager != null) {
				
				ScreenVolume[] allOverlays = overlayManager.getAllOverlays();
				totalOverlays = allOverlays.length;
				
				for (iOverlay = 0; iOverlay < totalOverlays; iOverlay++) {
					if (allOverlays[iOverlay] != null) {
						allOverlays[iOverlay].getVolume().removeListener(this);
						allOverlays[iOverlay].clear();
					}
				}
			}
			
			//Stop any background loading before clearing
			volume.setAsBeingKilled();
			// This must run before clear(), since clear() drops the references the loader would
			// still write into.
			volume.stopBackgroundLoading();
			
			clear();
			
			//make all references null
			
			//surface render
			if (surfaceRender != null) {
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
			
			// During application exit, each closed viewer starts closing the next one. This needs
			// the mango reference, so it comes before mango is nulled.
			if (mango.isExiting()) {
				mango.closeNextViewer();
			}
			
			mango = null;
			
			System.gc();
			System.gc();
			
		} catch (Exception ex) {
			System.err.println("Error on closing!");
			System.err.println(ex.getMessage());
	
			// Fallback if any step above threw. It still tries to release this viewer's state and
			// deregister it from Mango.
			try {
				clear();
				mango.removeViewer(this);
				linkedViewer = null;
			} catch (Exception ex2) {
				System.err.println("Error on closing!");
				System.err.println(ex2.getMessage());
			}
		}
	}
	
	
	
	/**
	 * Creates a new image viewer with the given dimensions, orientation and name.
	 * @param id image dimensions
	 * @param vd voxel dimensions
	 * @param orientation orientation of image
	 * @param name name of image
	 * @return new viewer
	 */
	public ViewerController addNewImage(ImageDimensions id, VoxelDimensions vd, String orientation, String name) {
		return mango.addViewer(id, vd, orientation, name);
	}
	
	
	
	/**
	 * Creates a new image viewer with the given dimensions, range, data, orientation and name.
	 * @param id image dimensions
	 * @param vd voxel dimensions
	 * @param ir image range
	 * @param buf 
	 * 		  array of primitive representing new voxel data.
	 * @param orientation orientation of image
	 * @param name name of image
	 * @return new viewer
	 */
	public ViewerController addNewImage(ImageDimensions id, VoxelDimensions vd, ImageRange ir, ByteBuffer[] buf, String orientation, String name) {
		return mango.addViewer(id, vd, ir, buf, orientation, name);
	}

	
	
	/**
	 * Get MangoImage for all other open viewers
	 * @return
	 */
	@Override
	public MangoImage[] getOtherMangoImages() {
		
		//get all viewers that are OrthogonalViewer
		OrthogonalViewer[] allViewers = Mango.getAllSliceViewers(this, false);
		MangoImage[] otherMangos = null;
		
		// Returns null, not an empty array, when there are no other slice viewers. Entries follow
		// the order returned by getAllSliceViewers.
		if (allViewers != null && allViewers.length > 0) {
		
			otherMangos = new MangoImage[allViewers.length];
			
			for (int ctr = 0; ctr < allViewers.length; ctr++) {
				otherMangos[ctr] = allViewers[ctr].getBaseMangoImage();
			}
		}
		
		return otherMangos;
	}
	
	
	
	/**
	 * Get MangoROI for all other open viewers
	 * @return
	 */
	@Override
	public MangoROI[] getOtherMangoROIs() {
		
		//get all viewers that are OrthogonalViewer
		OrthogonalViewer[] allViewers = Mango.getAllSliceViewers(this, false);
		MangoROI[] otherMangoROIs = null;
		
		// Same null-when-none rule as getOtherMangoImages.
		if (allViewers != null && allViewers.length > 0) {
			
			otherMangoROIs = new MangoROI[allViewers.length];

			for (int ctr = 0; ctr < allViewers.length; ctr++) {
				otherMangoROIs[ctr] = allViewers[ctr].getMangoROI();
			}
		}
		
		return otherMangoROIs;
	}
	

	
	
	/**
	 * Clears the critical references from the object. 
	 * There is no turning back once references have been cleared.
	 */
	@Override
	public void clear() {
		
		// Once cleared, listeners is null. After that, addListener, removeListener and
		// notifyAllListenersOfClosing must not be called on this viewer.
		try {
			
			super.clear();
			
			//make all references null
			if (viewerSyncer != null) {
				viewerSyncer.removeViewer(this);
				viewerSyncer = null;
			}
			
			startLocation = null;
			startSize = null;
			toolBoxState = null;
			
			listeners.removeAllElements();
			listeners = null;
			
			if (frame != null) {
				frame.clear();
				frame = null;
			}
			
		} catch (Exception ex) {
			System.err.println("OrthogonalViewer.clear(): "+ex.getMessage());
		}
	}
	
	
	
	/**
	 * Reapply the current min and max LUT values and repaint
	 */
	public void updatelutManager() {
		// Reapplies the current max and min with the third argument true. updateLUT below passes
		// false for user-supplied values.
		screenVol.lutManager.updateLUT(screenVol.lutManager.getMaxLUT(), screenVol.lutManager.getMinLUT(), true);
		paintAllSlices();
	}

	
	
	/**
	 * Setter for min lut
	 * 
	 * @param minLUTnew the new value
	 */
	public void updateMinLUT(int minLUTnew) {
		screenVol.lutManager.updateMinLUT(minLUTnew);
		paintAllSlices();
	}

	
	
	/**
	 * Setter for max lut
	 * 
	 * @param maxLUTnew the new value
	 */
	public void updateMaxLUT(int maxLUTnew) {
		screenVol.lutManager.updateMaxLUT(maxLUTnew);
		paintAllSlices();
	}

	
	
	/**
	 * Setter for all lut
	 * 
	 * @param maxLUTnew the new maximum value
	 * @param minLUTnew the new minimum value
	 */
	public void updateLUT(int maxLUTnew, int minLUTnew) {
		screenVol.lutManager.updateLUT(maxLUTnew, minLUTnew, false);
		paintAllSlices();
	}
}
