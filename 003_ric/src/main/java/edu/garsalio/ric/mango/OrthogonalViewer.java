/*
 * Runs one three-plane image viewer. A loadImage variant builds the volume on a worker thread.
 * Once its intensity range is known, initializeViewer creates the axial, coronal and sagittal
 * slices, the tool box state, and the ROI, line and point managers, and doVolumeLoaded then
 * attaches the frame. Volume callbacks for load, range change, save, revert, reload and operations
 * post their work to the Swing event thread. Edit methods delegate to the superclass or a manager,
 * then refresh the frame menu. Overlays sit in the overlay manager under a code where 0 is the
 * base image. Closing with unsaved data chains the image write, the ROI write and cleanUp through
 * the save callbacks.
 */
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
import Jama.Matrix;
import edu.garsalio.ric.dicom.DICOM;
import edu.garsalio.ric.filter.Filter;
import edu.garsalio.ric.filter.FilterRank;
import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.roi.ROIOperationTreeNode;
import edu.garsalio.ric.utilities.JOptionPaneFocusable;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.visualization.SurfaceController;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.Image;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageOperationTreeNode;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.InvalidHeaderException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.nio.ByteOrder;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.OverlayLayout;

/**
 * Viewer over the axial, coronal and sagittal views that forwards each ROI, LOI, POI and image
 * edit to its superclass and then refreshes the owning frame's menu so enabled items match the new
 * state.
 *
 * A viewer showing orthogonal image slices.
 *
 * Viewer for one volume showing the axial, coronal and sagittal slices, with one large main view
 * and two smaller lower views. It also handles the save, revert and operation callbacks for its
 * volume.
 *
 * Orthogonal image viewer that loads a base volume and overlay volumes on worker threads, reports
 * load failures in dialogs, and keeps the tool box state and the frame menus in step with the
 * loaded data.
 *
 * Three-plane viewer that loads a volume on a worker thread and keeps the toolbox, ROI, point and
 * line managers, and synced viewers in step with the current coordinate.
 */
@SuppressWarnings("serial")
public class OrthogonalViewer extends SurfaceViewer
	implements ImageStatsUser, KeyListener, VolumeUser, VolumeListener, ROIClipboardUser, ViewerController, LOIShapeUser, POIUser, Capturable {


	private static final long serialVersionUID = 1L;
	
	
	
	/**
	 * The viewer frame
	 *
	 * May be null when no frame is attached, so every menu refresh in this class checks it first.
	 *
	 * The <tt>ViewerFrame</tt> that contains this viewer.
	 *
	 * Application interface for each image viewer
	 */
	private ViewerFrame frame;
	
	
	
	/**
	 * Another viewer linked with this viewer
	 */
	private OrthogonalViewer linkedViewer;
	
	
	
	/**
	 * The Mango object
	 *
	 * The Mango application instance
	 *
	 * Top-level application
	 */
	private Mango mango;
	
	
	
	/**
	 * The Toolbox
	 *
	 * Main ToolBox containing GUI elements
	 */
	private ToolBox toolBox;
	
	
	
	/**
	 * Created near the end of initializeViewer and set to null in cleanUp after it closes every
	 * window it holds. closeAssociatedWindow, associatePluginWindow and associateWindow use it
	 * without a null test, so they need a viewer that is initialized and not yet cleaned up.
	 */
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
	 *
	 * The file used to export ROI images
	 *
	 * File the ROIs are saved to, if known
	 */
	private File roiFileGZIP;
	
	
	
	/**
	 * The start operation
	 *
	 * Holds the settings for the time statistics run; while it is null, doOperationTimeStats does
	 * nothing.
	 *
	 * The operation that started this viewer or null
	 *
	 * Pending start operation, cleared once it completes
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
	/**
	 * Together with xDiffOrigin, these are written only by updateOriginDiff, which sets all three
	 * to zero. They are read back through the getOriginDiff getters.
	 */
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
	 *
	 * Close image after save?
	 */
	private boolean closeOnSave;
	
	

	/**
	 * Clear ROI when current copied
	 */
	private boolean clearROIAfterCopy;
	
	
	
	/**
	 * The volume will be saved
	 *
	 * Is a volume save pending?
	 */
	private boolean volumeWillBeSaved;
	
	
	
	/**
	 * Whether the ROI manager will be saved
	 *
	 * Is an ROI save pending?
	 */
	private boolean roiManagerWillBeSaved;
	
	
	
	/**
	 * If true then this viewer is being closed or has been closed
	 */
	private boolean isDead;
	

	
	/**
	 * Single slice view mode or not
	 *
	 * The slice view modes.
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
	 *
	 * Whether the volume is a temporary image
	 */
	private boolean isTempImage;
	
	
	
	/**
	 * Whether to load the next time point after a revert
	 *
	 * Whether the next viewer should be loaded once the revert to the saved
	 * state has finished. Used by volumeRevertedToSaved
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
	 *
	 * Stays true after the first post-load refresh, so screen slices are redrawn only once per
	 * load.
	 */
	private boolean updatedPostLoadTimeseries;
	

	
	/**
	 * Whether volume is going to be reloaded or not
	 */
	protected boolean volumeWillBeReloaded;

	
	
	/**
	 * Set while the volume is being reverted to its saved state; menu updates
	 * are blocked meanwhile.
	 */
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

	
	
	
	/**
	 * Only records the application, the shared tool box, the start geometry and whether to attach
	 * a frame; no volume exists yet. One of the loadImage methods must run next to create volume
	 * and screenVol and, through initializeViewer, the slices and managers. The viewer starts in
	 * the orthogonal three-plane mode.
	 */
	public OrthogonalViewer(Mango mango, Point startLocation, Dimension startSize, boolean addToFrame) {
		super(mango, Mango.toolBox);
		
		this.mango = mango;
		this.toolBox = Mango.toolBox;
		this.startLocation = startLocation;
		this.startSize = startSize;
		this.addToFrame = addToFrame;
		this.orthoSliceMode = true;
		this.singleSliceMode = false;
		this.multiSliceMode = false;

	}
	
	
	
	/**
	 * Whether the given volume is this viewer's volume
	 * @param aVol
	 */
	public boolean isOverlay(Volume aVol) {
		// A reference comparison against the base volume. A distinct Volume object holding
		// identical data gives false, and the overlays held by the overlay manager are not
		// consulted.
		return aVol == getVolume();
	}
		

	
	 /**
	  * Pass the sticky request on to the viewer frame
	  * @param aSurfRender
	  */
	 @Override
	 public void doSticky(SurfaceRender aSurfRender) {
		 // Needs an attached frame; unlike the menu refreshes in this class, there is no null test
		 // here.
		 frame.doSticky(aSurfRender);
	 }
	 
	 
	 
	/**
	 * Make a new surface render frame
	 */
	@Override
	public SurfaceViewerFrame makeSurfaceFrame(SurfaceRender aSurfaceRender, Point aStartPoint, Dimension aStartDim) {
		// The surface frame title is the loaded file's name, so a loaded file must be set before a
		// surface frame is made.
		return new SurfaceRenderFrame(aSurfaceRender, aStartPoint, aStartDim, getLoadedFile().getName());
	}

	
	
	/**
	 * After any of the setTo*SliceMode methods, initializeViewOptions or initializeViewer, exactly
	 * one of the three mode flags is true.
	 */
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
		
		// The native rendering libraries are prepared lazily on the first surface request rather
		// than when the viewer is built.
		if (!SurfaceExtensionsLoader.surfaceRenderLibrariesLoaded()) {
			SurfaceExtensionsLoader.prepLibraries();
		}
		
		if (surfaceRender == null) {
			
			try {
				// surfaceRender is assigned before the build runs. If buildSurface throws, the
				// field is reset to null so the next call starts over.
				surfaceRender = new SurfaceRender(this);
				surfaceRender.buildSurface(params);
			
				// The render joins the window manager only after a successful first build, so
				// cleanUp closes its window together with the viewer.
				associateWindow(surfaceRender);
				
			} catch (Exception ex) {
				System.err.println("buildSurface(): "+ex.getMessage());
				surfaceRender = null;
			}
			
		} else {
			
			// A render that is still building ignores the new request. Otherwise its frame is
			// shown again and the build reruns, with overlays re-added once it finishes.
			if (!surfaceRender.isCreating()) {
				surfaceRender.getFrame().setVisible(true);
				surfaceRender.setAddOverlaysWhenFinishedBuilding(true);
				surfaceRender.buildSurface(params);
			}
			
		}
		
		// Runs on every path, including after a failed first build.
		mango.updateAllFunctionHotKeys();
	}
	
	
	
	/**
	 * Builds a surface using the current set threshold values
	 */
	public void buildSurface() {
		
		// Thresholds come from the current screen range of the base image, so the surface matches
		// what the slices show.
		SurfaceBuildParameters params = new SurfaceBuildParameters(volume);
		params.thresholdMin = (float)screenVol.getScreenMin();
		params.thresholdMax = (float)screenVol.getScreenMax();
		// The feature error is 20% of the mean voxel size. For voxel sizes 1, 1 and 2 the mean is
		// 1.333, giving 0.267.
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
				
				// On a new render, shape data and window registration are posted to the event
				// thread after the surface geometry is set. An existing render gets its shapes at
				// once in the branch below.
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
		
		// Does nothing until a surface exists; shapes can only be added to a surface that is
		// already built. Errors from the render are printed and dropped.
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
		
		// The choice is also stored in the shared Mango.viewSingleSliceMode flag, which
		// initializeViewOptions reads for viewers created later.
		Mango.viewSingleSliceMode = true;
		
		frame.changeSize(frame.getWidth());	//resize the frame for the new view mode
	}
	
	

	public void setToMultiSliceMode() {
		
		singleSliceMode = false;
		multiSliceMode = true;
		orthoSliceMode = false;
		
		// Calling super skips this class's setShowMainCrosshairs override, so the shared
		// Mango.viewMainCrosshairs preference is left as it was, while both the setting and the
		// main slice lose their crosshairs.
		super.setShowMainCrosshairs(false);
		mainImage.setShowCrosshairs(false);	//remove crosshairs
		
		frame.changeSize(frame.getWidth());	//resize the frame for the new view mode
	}
	

	
	public void setToOrthoSliceMode() {
		
		singleSliceMode = false;
		multiSliceMode = false;
		orthoSliceMode = true;
		
		// Clears the shared single-slice preference, so viewers created later start in the
		// three-plane mode.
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
		// Listeners are kept in a Vector and called in the order added by
		// notifyAllListenersOfClosing. Adding the same listener twice makes it notified twice.
		// After clear() the Vector is gone, so neither add nor remove may be used on a cleared
		// viewer.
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
		// Any process still listed when cleanUp runs is destroyed there. Removing a process once
		// it exits keeps it out of that sweep.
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
		
		// close calls this before asking about saving, so listeners hear of a close that the user
		// may still cancel. doVolumeLoaded also calls it when a load fails.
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

		// Skipped once the viewer has been cleared, because the frame and state are released by
		// then.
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
		// These three read the current screen volume from the tool box state, which may be an
		// overlay rather than the base image.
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
		
		// The superclass updates the slices first. A surface, when present, then refreshes its
		// shapes menu, its geometry and its transform, with the force flag passed through.
		super.coordinateTypeSelectionChanged(forceSurfaceUpdate);
		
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
		// The frame menu is refreshed only when a frame is attached, so a viewer still loading is
		// safe to call.
		super.removeAllOverlays();
		
		if (frame != null) {
			frame.updateMenu();
		}
	}
			


	@Override
	public void updateOrigin() {
		
		// Copies the base volume's origin into the screen volume and resets the per-axis origin
		// differences to zero.
		screenVol.originImage = volume.getOrigin();
		updateOriginDiff();
	}
	
	
	
	/**
	 * Unlike the ScreenVolume overload below, this one does not refresh the frame menu.
	 */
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
		
		// Overlay code 0 selects the base screen volume; code n selects overlay index n-1, so code
		// 1 is the first overlay in the stack.
		if (anOverlay == 0) {
			toolBoxState.overlay = 0;
			toolBoxState.screenVol = screenVol;
		} else {
			toolBoxState.overlay = anOverlay;
			toolBoxState.screenVol = overlayManager.getOverlay(anOverlay-1);
		}
	}

	
	
	public void removeCurrentOverlay() {
		// Passes whatever screen volume is current, the base one included when no overlay is
		// selected.
		removeOverlay(toolBoxState.screenVol);
	}
	
	
	
	/**
	 * Removes the current transform
	 */
	public void removeCurrentTransform() {
		
		// World mode edits the world transform list, otherwise the index list. In both cases the
		// transform's users are told before it is removed, transform 0 becomes current, and the
		// screen volume's index transform code drops to 0.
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
		
		// The tool box button and menu, the transform mode and the slices are refreshed so nothing
		// still shows the removed transform.
		toolBox.updateTransformButton();
		toolBox.updateTransformPopupMenu();
		updateTransformMode();
		updateScreenSlices();
	}
	
	
	
	@Override
	public void setShowROIEdge(boolean aState) {
		// Stores the choice in a shared Mango flag, so viewers created later pick it up through
		// initializeViewOptions; the ROI mask override below works the same way.
		super.setShowROIEdge(aState);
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
		// Applies to every index transform and then to every world transform, not only the current
		// ones, and then redraws the slices.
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
		// Only the current-overlay flag is kept as the shared preference; the all-overlays flag is
		// not stored.
		super.setShowOverlay(boolCurrent, boolAll);
		Mango.viewOverlayCurrent = boolCurrent;
	}
	
	
	
	/**
	 * Mimic a button or menu click
	 * @param menuItemText
	 */
	public void doClickMenuItem(String menuItemText) {
		
		// Finds the item by its menu text in the viewer menu, and JMenuItem.doClick fires its
		// listeners as a real click would. Needs an attached frame; an unknown text is only
		// reported on standard error.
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

		// Code 0 reads the base image's LUT. Code n reads overlay n-1 and yields null when that
		// slot is empty.
		LookupTable aLUT = null;
		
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
		
		// Joins the user.home system property, or "." when it is unset, with a platform suffix. On
		// Unix, a home of /home/u gives /home/u/Mango/MangoTempData.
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

		// The flags are tested in the order Mac, Windows, Unix, so the first true flag decides;
		// null is returned when none is set.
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
		
		// Temporary images get no ROI file, and roiFileGZIP keeps its previous value, which may be
		// null.
		if (!isTempImage) {
			roiFileGZIP = makeFile("_roi", ".nii.gz");
		}
	}
	
	
	
	/**
	 * Makes this viewer the current viewer
	 */
	public void setAsCurrentViewer() {
		
		// Skipped after cleanUp has dropped the tool box or the application. This viewer's tool
		// box state is loaded into the shared tool box before the viewer is registered as current;
		// focus state and painting follow.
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
		
		// Returns null when no file is loaded; otherwise the loaded file's name is the base for
		// the new name.
		if (getLoadedFile() != null) {
			returnFile = makeFile(getLoadedFile().getName(), anAppndName, anExt);
		}
		
		return returnFile;
	}


	
	protected File makeFile(String imageName, String anAppndName, String anExt) {
		
		File returnFile = null;
		String fileDir;

		if (getLoadedFile() != null) {
			
			// Files go next to the loaded image when Mango.writeTest accepts that directory,
			// otherwise into the desktop directory.
			fileDir = getLoadedFile().getParent();
			
			File directory = getLoadedFile().getParentFile();
			boolean canCreate = Mango.writeTest(directory);

			if (!canCreate) {
				fileDir = Mango.getDesktopDir().toString();
			}

			// The base name ends at the first dot, so "scan.nii.gz" with "_roi" and ".nii.gz"
			// gives "scan_roi.nii.gz".
			if (imageName.indexOf(".") != -1) {
				returnFile = new File(fileDir, imageName.substring(0, imageName.indexOf(".")) + anAppndName + anExt);
			} else {
				returnFile = new File(fileDir, imageName + anAppndName + anExt);
			}
			
			// A name already taken gets a counter before the extension, starting at 2:
			// "scan_roi2.nii.gz", then "scan_roi3.nii.gz", until a free name turns up. This only
			// tests for existence; nothing is created on disk.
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
		// Only sets the flag; no cleanup is done here.
		isDead = true;
	}
	

	
	/**
	 * Close the viewer
	 */
	public boolean close() {
		
		// A second close while one is in progress returns true without doing anything. Setting the
		// closing flag first blocks re-entry while the save dialog is open.
		if (!isClosing()) {
			
			setClosing(true);
			notifyAllListenersOfClosing();
		
			int option = 0;
	
			// canBeSaved covers both unsaved image data and unsaved ROI data that has a known ROI
			// file.
			if (canBeSaved()) {
				option = JOptionPane.showConfirmDialog(frame, "Save changes before closing?   ",
						getImageTitle(), JOptionPane.YES_NO_CANCEL_OPTION);
				
				if (option == JOptionPane.YES_OPTION) {
					
					// With closeOnSave set, volumeSaved and roiSaved call cleanUp once neither
					// save is pending, so the viewer stays open until writing finishes.
					closeOnSave = true;
					saveImage();	//will close when done if image is actually saved

				} else if (option == JOptionPane.NO_OPTION) {
					cleanUp();

				} else {
					// Cancel, or dismissing the dialog, clears the closing flag so a later close
					// can ask again, and reports false to the caller.
					setClosing(false);
					return false;
				}
	
			} else {
				cleanUp();
			}
			
		}
		
		// True means the close was accepted, even when cleanup waits for a save to finish.
		return true;
	}
	

	
	/**
	 * Clean up all the threads and references before closing
	 */
	private void cleanUp() {
		
		// The order matters. Processes and windows go first. Then the listener is removed from the
		// base and overlay volumes, so no callback reaches a half-cleared viewer. Background
		// loading stops before clear() drops the state, and the application reference is used for
		// removal and the exit chain before it is set to null.
		try {
			
			if (frame != null) {
				// The title change uses frame directly; it is the only frame use in this block
				// without a test.
				frame.setTitle("Closing...");
			}
			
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
				// Finishes the bar at 100 and drops the reference, so nothing can advance it
				// later.
				pbIndeterminate.setIndeterminateMode(false);
				pbIndeterminate.setValue(100);
				pbIndeterminate = null;
			}
			
			//Update the toolbox text fields if they were touched and this viewer's state is the current state
			if ((toolBox.textFieldMinTouched || toolBox.textFieldMaxTouched) && (toolBoxState == toolBox.getCurrentState())) {

				// Frame.ICONIFIED is a bit in the AWT frame state, so the masked value is zero
				// only when the frame is not minimized.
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
			
			// The base screen volume is cleared and this viewer stops listening to the base volume
			// before the overlays are handled.
			screenVol.clear();
			volume.removeListener(this);
			
			//Remove any overlays listeners
			int iOverlay, totalOverlays;

			if (overlayManager != null) {
				
				ScreenVolume[] allOverlays = overlayManager.getAllOverlays();
				totalOverlays = allOverlays.length;
				
				// Empty overlay slots are skipped. Each loaded overlay's volume drops this
				// listener, and its screen volume is cleared.
				for (iOverlay = 0; iOverlay < totalOverlays; iOverlay++) {
					if (allOverlays[iOverlay] != null) {
						allOverlays[iOverlay].getVolume().removeListener(this);
						allOverlays[iOverlay].clear();
					}
				}
			}
			
			//Stop any background loading before clearing
			volume.setAsBeingKilled();
			// The volume is flagged as being killed just before this call, so a loader thread can
			// stop instead of delivering data to a viewer that is going away.
			volume.stopBackgroundLoading();
			
			// This is the class's own clear(), which also clears the superclass, detaches from the
			// viewer syncer and clears the frame.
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
			
			// When the application is exiting, closing this viewer starts the close of the next
			// one, so viewers close one after another. This must happen before mango is set to
			// null.
			if (mango.isExiting()) {
				mango.closeNextViewer();
			}
			
			mango = null;
			
			System.gc();
			System.gc();
			
		} catch (Exception ex) {
			System.err.println("Error on closing!");
			System.err.println(ex.getMessage());
	
			// Fallback after a failure: clears state and removes the viewer from the application
			// so it is not left registered. A second failure is only logged.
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
		// Delegates to the application and returns the controller it gives back; this viewer's own
		// volume is not touched.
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
		// Returns null, not an empty array, when there are no other slice viewers. The false
		// argument leaves this viewer out, and the order is the one Mango.getAllSliceViewers
		// returns.
		MangoImage[] otherMangos = null;
		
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
		// Same rules as getOtherMangoImages: null when no other viewer exists, and one ROI per
		// other viewer otherwise.
		MangoROI[] otherMangoROIs = null;
		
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
		
		try {
			
			// The superclass clears first. Then the syncer forgets this viewer, and the start
			// geometry, tool box state, listener list and frame are released. Any exception stops
			// the remaining steps and is only logged.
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
		// Reapplies the LUT's own current max and min with the force flag set, then repaints every
		// slice.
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
		// Passes false as the force flag, unlike updatelutManager and the three-argument overload.
		screenVol.lutManager.updateLUT(maxLUTnew, minLUTnew, false);
		paintAllSlices();
	}

  /**
   * <p>
   * Purpose: Update the max/min LUT interval and repaint all slices.
   * </p>
   * <p>
   *
   * @param maxLUTnew the maximum LUT number
   * @param minLUTnew the minimum LUT number
   * @param forceDoBoth passed on to the LUT manager's update
   *
   */
  public void updateLUT(int maxLUTnew,int minLUTnew,boolean forceDoBoth){
    screenVol.lutManager.updateLUT(maxLUTnew,minLUTnew,forceDoBoth);
    paintAllSlices();
  } // END updateLUT method

  @Override
  public void updateROISlices(boolean preUpdateOnly){

    // A pre-update leaves the menu alone; only a full update refreshes it.
    super.updateROISlices(preUpdateOnly);

    if(!preUpdateOnly)
      if(frame != null)
        frame.updateMenu();

  }

  @Override
  public void deselectAllROIs(){
    super.deselectAllROIs();

    if(frame != null)
      frame.updateMenu();

  }

  @Override
  public void selectAllROIs(){
    super.selectAllROIs();

    if(frame != null)
      frame.updateMenu();

  } // END selectAllROIs method


  @Override
  public void incrementROIToolSize(){
    // The tool size is a shared Mango field, so every viewer sees the change. The structure
    // element is rebuilt, and during a press the fill reruns at the new size.
    Mango.roiToolSize++;

    mainImage.updateStructureElement();

    if(mainImage.isPressed())
      mainImage.doROIFill();

    mainImage.repaint();

  } // END incrementROIToolSize method


  @Override
  public void decrementROIToolSize(){
    // The size stops at 0; at 0 a decrement changes nothing and nothing is redrawn.
    if (Mango.roiToolSize > 0){
      Mango.roiToolSize--;

      mainImage.updateStructureElement();

      if(mainImage.isPressed())
        mainImage.doROIFill();

      mainImage.repaint();
    }
  } // END decrementROIToolSize method

  @Override
  public int getROIToolSize(){
    // Scales by the shared multiplier and rounds half up. Size 3 with R held (multiplier 0.25)
    // gives 3*0.25+0.5 = 1.25, so 1; after R is released (1.0) it gives 3.
    return (int)(Mango.roiToolSize * Mango.roiToolSizeMultiplier + 0.5);
  }


  @Override
  public void doReflection(int sliceNum, boolean isVertical){
    super.doReflection(sliceNum, isVertical);

    if(frame != null)
      frame.updateMenu();

  } // END doReflection method

  @Override
  public void doReflection(boolean isVertical){
    super.doReflection(isVertical);

    if(frame != null)
      frame.updateMenu();

  } // END doReflection method


  public void doInvertROI(int sliceNum, int sliceDirection){

    // The ROI set operations go straight to the ROI manager rather than through the superclass,
    // then refresh the menu; the slice and direction arguments limit the work to one slice.
    roiManager.invertROI(sliceNum,sliceDirection);

    if(frame != null)
      frame.updateMenu();

  } // END doInvertROI method



  public void doInvertROI(){

    // Whole-volume form; the union and intersection methods below follow the same two shapes.
    roiManager.invertROI();



    if(frame != null)
      frame.updateMenu();

  } // END doInvertROI method

  public void doUnionROI(int sliceNum, int sliceDirection){

    roiManager.unionROI(sliceNum,sliceDirection);

    if(frame != null)
      frame.updateMenu();

  } // END doUnionROI method

  public void doUnionROI(){

    roiManager.unionROI();

    if(frame != null)
      frame.updateMenu();

  } // END doUnionROI method

  public void doIntersectionROI(int sliceNum, int sliceDirection){

    roiManager.intersectionROI(sliceNum,sliceDirection);

    if(frame != null)
      frame.updateMenu();

  } // END doIntersectionROI method


 @Override
 public void doOperationROI(ROIOperationTreeNode op, int color){
   super.doOperationROI(op,color);

   if(frame != null)
     frame.updateMenu();

  } // END doOperationROI method

  @Override
  public void doOperationROI(ROIOperationTreeNode op, int color, int sliceNum, int sliceDirection){
    super.doOperationROI(op,color,sliceNum,sliceDirection);

    if(frame != null)
      frame.updateMenu();

  } // END doOperationROI method

  @Override
  public void doOperationImage(ImageOperationTreeNode op, boolean isCurrentSliceOnly,boolean isROI, boolean isROIInside,boolean useDataScale, boolean isROISliceOnly, boolean isAllTimepoints){
    // The short form passes -1, so the main image's slice direction is used, and no source volume.
    doOperationImage(op,isCurrentSliceOnly,isROI,isROIInside,useDataScale,isROISliceOnly,isAllTimepoints,-1,null);
  } // END doOperationImage method


  /**
   * <p>
   * Purpose: run an image operation over the whole volume or, when limited to
   * the current slice (or a 2D ROI), only over the current slice.
   * </p>
   * <p>
   *
   * @param sliceDirection the slice direction, or -1 to use the main image's
   * @param fromVolume passed on to the volume's operation
   *
   */
  @Override
  public void doOperationImage(ImageOperationTreeNode op, boolean isCurrentSliceOnly,boolean isROI, boolean isROIInside,boolean useDataScale, boolean isROISliceOnly, boolean isAllTimepoints,int sliceDirection,Volume fromVolume){

    try{

      if(sliceDirection == -1) {
        sliceDirection = mainImage.getSliceDirection();
      }

      // The bounds start as the whole volume, inclusive at both ends.
      int zMin = 0;
      int yMin = 0;
      int xMin = 0;
      int xMax = volume.getXDim() - 1;
      int yMax = volume.getYDim() - 1;
      int zMax = volume.getZDim() - 1;

      // Slice-only work, and 2D ROI work outside VOI mode, narrow one axis to the current slice.
      // For a 256x256x100 volume with axial direction 0 and current slice 40, z becomes 40..40
      // while x and y stay 0..255. A direction other than 0, 1 or 2 keeps the whole volume.
      if( isCurrentSliceOnly || (isROI && !isVOIMode()) ){
        if(sliceDirection == 0) {
          zMin = zMax = mainImage.getCurrentSlice();
        }
        else if(sliceDirection == 1) {
          yMin = yMax = mainImage.getCurrentSlice();
        }
        else if(sliceDirection == 2) {
          xMin = xMax = mainImage.getCurrentSlice();
        }
      }

      // The ROI manager is passed only when an ROI limits the operation; otherwise null tells the
      // volume to use every voxel in the bounds.
      volume.doOperation(op,xMin,xMax,yMin,yMax,zMin,zMax, isROI ? this.roiManager : null, isROIInside,isROISliceOnly,useDataScale,isAllTimepoints,sliceDirection,fromVolume);

      if(frame != null)
        frame.updateMenu();

    }catch(Exception ex){
      // Any exception is reported as a work file problem, whatever its real cause.
      System.err.println("Error switching to work file!");
      System.err.println("doOperationImage(): " + ex.getMessage());
      showErrorDialog("Problem accessing work file!","Image Operation Failed");
    }
  } // END doOperationImage method


  public void doOperationTimeStats(){

    try{
      // Returns early while another volume operation runs or when there is no start operation, so
      // a repeated call does no harm.
      if(volume.operationIsInProgress())
        return;

      if(startOperation == null)
        return;

      // The source volume, timepoint range, grouping and each statistic switch all come from the
      // stored start operation.
      volume.doOperationTimeStats(startOperation.getVolume(),
      startOperation.getStartTimepoint(),startOperation.getEndTimepoint(),
      startOperation.getGroupBy(),
      startOperation.isSum(),startOperation.isMean(),
      startOperation.isMax(),startOperation.isMin(),startOperation.isStdev());

      if(frame != null)
        frame.updateMenu();

    }catch(Exception ex){
      System.err.println("Error switching to work file!");
      System.err.println("doOperationTimeStats(): " + ex.getMessage());
      showErrorDialog("Problem accessing work file!","Image Operation Failed");
    }

  } // END doOperationTimeStats method

  @Override
  public void doOperationFilterImage(Filter filter){

    try{

      // Filter buffers are made and initialized lazily on the first filter run and reused by later
      // runs, for rank filters too.
      if(volume.operationIsInProgress())
        return;

      if(filterBuffer == null)
        makeFilterBuffers();

      if(!filterBuffer.isInitialized())
        filterBuffer.initialize();

      volume.doOperationFilter(filter,filterBuffer);

      if(frame != null)
        frame.updateMenu();

    }catch(Exception ex){
      System.err.println("Error switching to work file!");
      System.err.println("doOperationFilterImage(): " + ex.getMessage());
      showErrorDialog("Problem accessing work file!","Image Operation Failed");
    }
  } // END doOperationFilterImage method

  @Override
  public void doOperationRankFilterImage(FilterRank filter){

    try{

      if(volume.operationIsInProgress())
        return;

      if(filterBuffer == null)
        makeFilterBuffers();

      if(!filterBuffer.isInitialized())
        filterBuffer.initialize();

      volume.doOperationRankFilter(filter,filterBuffer);

      if(frame != null)
        frame.updateMenu();

    }catch(Exception ex){
      System.err.println("Error switching to work file!");
      System.err.println("doOperationFilterImage(): " + ex.getMessage());
      showErrorDialog("Problem accessing work file!","Image Operation Failed");
    }
  } // END doOperationRankFilterImage method

  public void doIntersectionROI(){

    roiManager.intersectionROI();

    if(frame != null)
      frame.updateMenu();

  } // END doIntersectionROI method

  @Override
  public void doUndoROI(){

    super.doUndoROI();



    if(frame != null)
      frame.updateMenu();

  } // END doUndoROI method

  /**
   * <p>
   * Purpose: add a shape of the given size at the current coordinate to the
   * ROI mask (3D in VOI mode, otherwise 2D).
   * </p>
   * <p>
   *
   */
  @Override
  public void doAddShapeROI(double size, boolean isCube, boolean isSphere){

    // The size is in physical units and is rounded to a voxel count per axis: size 10 with voxel
    // sizes 2, 2 and 2.5 gives 5, 5 and 4. A zero or negative size does nothing, and the menu is
    // not refreshed.
    if(size > 0){

      int sizeX = (int)(Math.round(size / volume.getXSize()));
      int sizeY = (int)(Math.round(size / volume.getYSize()));
      int sizeZ = (int)(Math.round(size / volume.getZSize()));

      // VOI mode adds a 3D shape; otherwise a 2D shape is added in the main slice direction. Both
      // are placed at the current index coordinate.
      if(this.isVOIMode())
        this.roiManager.addShape( getCurrentCoordinate(screenVol,null,null,false,true),mainImage.getSliceDirection(),sizeX,sizeY,sizeZ,size,isCube,isSphere);
      else{
        this.roiManager.addShape2D(getCurrentCoordinate(screenVol,null,null,false,true),mainImage.getSliceDirection(),sizeX,sizeY,sizeZ,size,isCube,isSphere);
      }



      if(frame != null)
        frame.updateMenu();

    }

  } // END doAddShapeROI method

  @Override
  public void doPropogateROI(int startSlice, int endSlice){

    super.doPropogateROI(startSlice,endSlice);

    if(frame != null)
      frame.updateMenu();

  } // END doPropogateROI method


  @Override
  public void doClearROI(){

    super.doClearROI();



    if(frame != null)
      frame.updateMenu();

  } // END doClearROI method

  @Override
  public void doClear(){

    super.doClear();



    if(frame != null)
      frame.updateMenu();

  } // END doClear method


  public void doCopy(){

    // Every clipboard is reset first, so a copy replaces earlier contents even for kinds with
    // nothing selected now. Points, lines and ROI voxels are then copied in that order.
    resetAllClipboardsContents();

    if(this.hasSelectedPOIs())
      this.copyPOI();

    if(this.hasSelectedLOIs())
      this.copyLOI();

    if(this.hasSelectedROIs())
      this.copyROI();



    if(frame != null)
      frame.updateMenu();

    repaint();
  } // END doCopy method

  public void doCut(){

    // Point and line cuts clear their selection at once. The ROI cut only sets clearROIAfterCopy,
    // and copyCompleted does the clearing after the copy succeeds.
    resetAllClipboardsContents();

    if(this.hasSelectedPOIs())
      this.cutPOI();

    if(this.hasSelectedLOIs())
      this.cutLOI();

    if(this.hasSelectedROIs())
      this.cutROI();



    if(frame != null)
      frame.updateMenu();

    repaint();
  } // END doCut method

  /**
   * <p>
   * Purpose: paste the clipboards using either the current ROI color or, if
   * more than one color was copied, the copied colors.
   * </p>
   * <p>
   *
   */
  public void doPaste(){

    // A clipboard takes part only when it can paste and also has contents.
    boolean canPastePOI = Mango.clipboardPOI.canPaste();
    boolean canPasteLOI = Mango.clipboardLOI.canPaste();
    boolean canPasteROI = Mango.clipboard.canPaste();

    // copyMask is the union of the colour bits recorded by each clipboard that takes part, one bit
    // for each ROI colour 0 to 7.
    byte copyMask = 0;

    if(Mango.clipboardPOI.hasContents() && canPastePOI)
      copyMask = Mango.clipboardPOI.getCopyMask();

    if(Mango.clipboardLOI.hasContents() && canPasteLOI)
      copyMask |= Mango.clipboardLOI.getCopyMask();

    if(Mango.clipboard.hasContents() && canPasteROI)
      copyMask |= Mango.clipboard.getCopyMask();

    int colorsUsed = 0;

    // Counts the set bits: a mask of 0b00000101 gives 2 colours.
    for (int ctr = 0; ctr < 8; ctr++)
      if( ((copyMask >>> ctr) & 0x1) == 0x1)
        colorsUsed++;

    int pasteColor = roiManager.getCurrentROI();

    // With current colour 3, pasteMask is 1<<3 = 8.
    byte pasteMask = (byte)(1 << pasteColor);


    // With several colours the copied colours are kept; with one colour, or none, everything is
    // pasted in the current ROI colour.
    if(colorsUsed > 1){

      if(Mango.clipboardPOI.hasContents() && canPastePOI)
        Mango.clipboardPOI.setPasteColorAsCopyColor();

      if(Mango.clipboardLOI.hasContents() && canPasteLOI)
        Mango.clipboardLOI.setPasteColorAsCopyColor();

      if(Mango.clipboard.hasContents() && canPasteROI)
        Mango.clipboard.setPasteMaskAsCopyMask();

      pasteMask = copyMask;
    }
    else{

      if(Mango.clipboardPOI.hasContents() && canPastePOI)
        Mango.clipboardPOI.setPasteColor(pasteColor);

      if(Mango.clipboardLOI.hasContents() && canPasteLOI)
        Mango.clipboardLOI.setPasteColor(pasteColor);

      if(Mango.clipboard.hasContents() && canPasteROI)
        Mango.clipboard.setPasteMask(pasteMask);
    }

    // paste each clipboard that has contents

    if(Mango.clipboardPOI.hasContents() && canPastePOI)
      pastePOI();

    if(Mango.clipboardLOI.hasContents() && canPasteLOI)
      pasteLOI();

    if(Mango.clipboard.hasContents() && canPasteROI)
      pasteROI(pasteMask);



    if(frame != null)
      frame.updateMenu();

    repaint();

  } // END doPaste method

  public boolean canPaste(){
    boolean canPastePOI = Mango.clipboardPOI.canPaste();
    boolean canPasteLOI = Mango.clipboardLOI.canPaste();
    boolean canPasteROI = Mango.clipboard.canPaste();
    // Checks canPaste only; doPaste also requires contents before it pastes anything.
    return canPasteLOI || canPastePOI || canPasteROI;
  }

  @Override
  public void doSelectAll(){

    super.doSelectAll();



    if(frame != null)
      frame.updateMenu();

  } // END doSelectAll method

  @Override
  public void doDeselectAll(){

    super.doDeselectAll();



    if(frame != null)
      frame.updateMenu();

  } // END doDeselectAll method


   @Override
   public void doUndo(){

     super.doUndo();



     if(frame != null)
       frame.updateMenu();

   } // END doUndo method

   @Override
   public void doRedo(){

    super.doRedo();



     if(frame != null)
       frame.updateMenu();

   } // END doRedo method


   /**
    * The shrink-wrap, component, range, threshold and morphology overrides below all run the
    * superclass operation and then refresh the menu when a frame is attached.
    */
   @Override
   public void doShrinkWrap2D(int sliceDirection, double threshMin, double threshMax, boolean within, boolean excluceZero ){

     super.doShrinkWrap2D(sliceDirection,threshMin,threshMax,within,excluceZero);

     if(frame != null)
       frame.updateMenu();

   }

   @Override
   public void doShrinkWrap2DAllSlices(int sliceDirection, double threshMin, double threshMax, boolean within, boolean excludeZero){
     super.doShrinkWrap2DAllSlices(sliceDirection,threshMin,threshMax,within,excludeZero);

     if(frame != null)
       frame.updateMenu();
   }
   @Override
   public void doShrinkWrap3D(double threshMin, double threshMax, boolean within, boolean excludeZero){
     super.doShrinkWrap3D(threshMin,threshMax,within,excludeZero);

     if(frame != null)
       frame.updateMenu();
   }


   @Override
   public void doSelectedComponentRemove2D(Point aPoint,boolean removeThis ){

     super.doSelectedComponentRemove2D(aPoint,removeThis);

     if(frame != null)
       frame.updateMenu();

   }

   @Override
   public void doSelectedComponentDilate2D(Point aPoint,boolean isSmart, double min, double max){

     super.doSelectedComponentDilate2D(aPoint,isSmart,min,max);

     if(frame != null)
       frame.updateMenu();

   }

   @Override
   public void doSelectedComponentErode2D(Point aPoint,boolean isSmart, double min, double max){

     super.doSelectedComponentErode2D(aPoint,isSmart,min,max);

     if(frame != null)
       frame.updateMenu();

   }

   @Override
   public void doSelectedComponentCopy2D(Point aPoint){

     super.doSelectedComponentCopy2D(aPoint);

     if(frame != null)
       frame.updateMenu();

   }

   @Override
   public void doSelectedComponentValues2D(Point aPoint,boolean isSmart, double min, double max){
     super.doSelectedComponentValues2D(aPoint,isSmart,min,max);
     if(frame != null)
       frame.updateMenu();
   }
   @Override
   public void doSelectedComponentValues3D(Point aPoint,boolean isSmart, double min, double max){
     super.doSelectedComponentValues3D(aPoint,isSmart,min,max);
     if(frame != null)
       frame.updateMenu();
   }

   @Override
   public void doSelectedComponentRemove3D(Point aPoint,boolean removeThis ){
     super.doSelectedComponentRemove3D(aPoint,removeThis);
     if(frame != null)
       frame.updateMenu();
   }

   @Override
   public void doSelectedComponentDilate3D(Point aPoint,boolean isSmart, double min, double max){
     super.doSelectedComponentDilate3D(aPoint,isSmart,min,max);
     if(frame != null)
       frame.updateMenu();
   }

   @Override
   public void doSelectedComponentErode3D(Point aPoint,boolean isSmart, double min, double max){
     super.doSelectedComponentErode3D(aPoint,isSmart,min,max);
     if(frame != null)
       frame.updateMenu();
   }

   @Override
   public void doSelectedComponentCopy3D(Point aPoint){
     super.doSelectedComponentCopy3D(aPoint);
     if(frame != null)
       frame.updateMenu();
   }

   @Override
   public void doRangeROI(int sliceNum, int sliceDirection, double threshMin,double threshMax, boolean excludeZero){
     super.doRangeROI(sliceNum,sliceDirection,threshMin,threshMax,excludeZero);
     if(frame != null)
       frame.updateMenu();
   }
   @Override
   public void doRangeROI(double threshMin,double threshMax, boolean excludeZero){
     super.doRangeROI(threshMin,threshMax,excludeZero);
     if(frame != null)
       frame.updateMenu();
   }

   @Override
   public void doRangeMultipleROI(int sliceNum, int sliceDirection,double[] threshMin,double[] threshMax,  int[] colors, int colorBound){
     super.doRangeMultipleROI(sliceNum,sliceDirection,threshMin,threshMax, colors,  colorBound);
     if(frame != null)
       frame.updateMenu();
   }
   @Override
   public void doRangeMultipleROI(double[] threshMin,double[] threshMax,  int[] colors, int colorBound){
     super.doRangeMultipleROI(threshMin,threshMax, colors,  colorBound);
     if(frame != null)
       frame.updateMenu();
   }

   @Override
   public void doThresholdROI(int sliceNum, int sliceDirection,double thresh,boolean excludeZero){
     super.doThresholdROI(sliceNum,sliceDirection,thresh,excludeZero);
     if(frame != null)
       frame.updateMenu();
   }

   @Override
   public void doDilate2D(int sliceNum, int sliceDirection,int kernel){
     super.doDilate2D(sliceNum,sliceDirection,kernel);
     if(frame != null)
       frame.updateMenu();
   }

   @Override
   public void doDilate3D(int kernel){
     super.doDilate3D(kernel);
     if(frame != null)
       frame.updateMenu();
   }

   @Override
   public void doErode2D(int sliceNum, int sliceDirection,int kernel){
     super.doErode2D(sliceNum,sliceDirection,kernel);
     if(frame != null)
       frame.updateMenu();
   }

   @Override
   public void doErode3D(int kernel){
     super.doErode3D(kernel);
     if(frame != null)
       frame.updateMenu();
   }

   @Override
   public void doOpen2D(int sliceNum, int sliceDirection,int kernel){
     super.doOpen2D(sliceNum,sliceDirection,kernel);
     if(frame != null)
       frame.updateMenu();
   }

   @Override
   public void doClose2D(int sliceNum, int sliceDirection,int kernel){
     super.doClose2D(sliceNum,sliceDirection,kernel);
     if(frame != null)
       frame.updateMenu();
   }

   @Override
   public void doOpen3D(int kernel){
     super.doOpen3D(kernel);
     if(frame != null)
       frame.updateMenu();
   }

   @Override
   public void doClose3D(int kernel){
     super.doClose3D(kernel);
     if(frame != null)
       frame.updateMenu();
   }
   @Override
   public void doThresholdROI(double thresh,boolean excludeZero){
     super.doThresholdROI(thresh,excludeZero);
     if(frame != null)
       frame.updateMenu();
   }

   public byte getSelectedROIMaskInCurrentSlice(){
     // Builds a box one slice thick across the whole plane in the main direction and asks the ROI
     // manager for the selected colour bits inside it. Direction 0 fixes z, 1 fixes y, and any
     // other value fixes x.
     int sliceStatsDirection = mainImage.getSliceDirection();
     int sliceStatsCurrentSlice = mainImage.getCurrentSlice();

     if(sliceStatsDirection == 0)
     return roiManager.getSelectedMaskInRange(0,volume.getXDim() - 1,0,volume.getYDim() - 1,sliceStatsCurrentSlice,sliceStatsCurrentSlice);
     else if(sliceStatsDirection == 1)
     return roiManager.getSelectedMaskInRange(0,volume.getXDim() - 1,sliceStatsCurrentSlice,sliceStatsCurrentSlice,0,volume.getZDim() - 1);
     else
       return roiManager.getSelectedMaskInRange(sliceStatsCurrentSlice,sliceStatsCurrentSlice,0,volume.getYDim() - 1,0,volume.getZDim() - 1);

   }

  @Override
  public void setHistogramOverlayState(boolean bool){
    // The histogram flag goes to all three slices, not only the main one.
    axialImage.setHistogramState(bool);
    coronalImage.setHistogramState(bool);
    sagittalImage.setHistogramState(bool);
  } // END setHistogramOverlayState method


  @Override
  public void updateFrameMenu(){
    if(frame != null)
      frame.updateMenu();
  } // END updateFrameMenu method

  @Override
  public void updateFrameEditMenu(){
    if(frame != null)
      frame.updateEditMenu();
  } // END updateFrameEditMenu method
  
  /**
   * Writes a "NumberOfOverlays=" line with the count of filled slots, then one line per overlay
   * from its toString. Errors are printed and shown in a dialog, and the writer is closed in
   * finally with close errors ignored.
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
				writer.close();
			} catch (Exception ex) {
			}
		}
	}
  
  @Override
  public void initializeOverlay (ScreenVolume overlay) {
		// The non-explicit form starts min and max at 0 and works them out from existing overlays
		// or from the volume.
		initializeOverlay(overlay, false, 0.0, 0.0);
	}
	
	@Override
	public void initializeOverlay(ScreenVolume overlay, boolean explicit,
			double min, double max) {
		// In group mode, an existing overlay of the same sign lends its screen range. With a
		// global tool box every slice viewer is searched, otherwise only this one. When no donor
		// is found, the overlay's own display range is computed for its sign. Outside group mode
		// an explicit range is kept as given.
		if (toolBox.isOverlayGroup()) {
			if (toolBox.isGlobal()) {
				OrthogonalViewer viewers[] = Mango.getAllSliceViewers();
				boolean found = false;

				for (int ctr = 0; ctr < viewers.length; ctr++) {
					OrthogonalViewer aViewer = viewers[ctr];
					OverlayManager aManager = aViewer.overlayManager;
					int numOverlays = aManager.getNumInStack();

					if (numOverlays > 0) {
						ScreenVolume overlays[] = aManager.getAllOverlays();
						for (int ctrIn = 0; ctrIn < overlays.length; ctrIn++) {
							if (overlays[ctrIn] != null) {
								// The XOR is false when both overlays are negative or both are
								// not, so only overlays of the same sign match.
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
			if (!explicit) {
				double gMin, gMax, dMin, dMax;
				gMin = overlay.getVolume().getImageMin();
				gMax = overlay.getVolume().getImageMax();
				dMin = overlay.getVolume().getDisplayMin();
				dMax = overlay.getVolume().getDisplayMax();

				// The display range is recomputed when it is empty or reversed, when it equals the
				// full image range, or when it spans zero. A display range of -5..10 is
				// recomputed; 2..10 is kept.
				if (dMax <= dMin || dMin == gMin && dMax == gMax || dMin < 0
						&& dMax > 0)
					overlay.getVolume().findDisplayRangeOverlay(
							overlay.isNegative());

				min = overlay.getVolume().getDisplayMin();
				max = overlay.getVolume().getDisplayMax();
			}
		}
		
		// The new overlay becomes current. The code is the stack size, so with two overlays in the
		// stack afterwards the code is 2 and the screen volume is the overlay at index 1.
		overlayManager.addOverlay(overlay);
		
		toolBoxState.overlay = overlayManager.getNumInStack();
		toolBoxState.screenVol = overlayManager.getOverlay(toolBoxState.overlay - 1);
		updateOverlays();
		
		// Parametric overlays replace the minimum with -2.0 when negative and 2.0 otherwise; the
		// maximum keeps its value.
		if(overlay.isParametric()){
			if(overlay.isNegative()){
				min = -2.0;
			}else{
				min = 2.0;
			}
		}
		
		overlay.setScreenMin(min);
		overlay.setScreenMax(max);
		overlay.updateScreenRatio();
		
		toolBox.updateCurrentState();
		
		// With code 0 after hiding, nothing is shown again.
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
		
		// Some loads pass a viewer to close once its volume has become an overlay here. It is
		// closed now and the reference is dropped, so it cannot be closed twice.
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
		// Asks the application to load its next viewer, continuing a chain of loads.
		mango.loadNextViewer();
	}
  
  @Override
  public void reinitializeOverlay (ScreenVolume overlay) {
		// Resets the screen range to the full image range. In group mode every overlay in this
		// viewer takes that range, and a global tool box also spreads it to other viewers through
		// Mango.initializeGroupOverlay.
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
  
  public void moveMe() {
		// Slides the frame left in three phases. Steps of 1, 2, 4, 8 and 16 end 16 pixels left.
		// Steps of 0 to 325 by 25 end 325 further. Then 25, 12, 6, 3 and 1 add up to 47. The frame
		// ends 388 pixels left of where it started, each setLocation being a visible step.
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
	
	public void doClearArea() {
		// Clears only the current main slice, with bounds built as in doOperationImage.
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

		// The slices are redrawn even when the clear failed.
		updateScreenSlices();
	}
	
	public void updateOverlayGroupLUT (int max, int min) {
		ScreenVolume overlays[] = overlayManager.getAllOverlays();
		for (int ctr = 0; ctr < overlays.length; ctr++) {
			if (overlays[ctr] != null) {
				// Every filled overlay slot gets the same LUT bounds.
				overlays[ctr].lutManager.updateLUT(max, min);
			}
		}
	}
	
	public boolean initializeGroupOverlay () {
		ScreenVolume overlays[] = overlayManager.getAllOverlays();
		// The group range comes from the current overlay when it is in the stack, else from the
		// first filled slot. With an empty stack nothing changes and false is returned; the view
		// is refreshed in both cases.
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
	
	 public int findScreenSliceWithMouse() {
			// Returns 0, 1 or 2 for the axial, coronal or sagittal slice under the mouse, tested
			// in that order, and -1 when the mouse is outside the viewer or over none of them.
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
			// Null unless the main slice contains the mouse.
			if (mainImage != null && mainImage.containsMouse()) {
				point = mainImage.getCurrentCursorPosition();
			}
			return point;
		}

	public Point getPositionRelativeToMainSlice(Point point) {
			// SwingUtilities.convertPointToScreen changes the given point in place and the same
			// object is returned, so the caller's Point is altered.
			SwingUtilities.convertPointToScreen(point, mainImage);
			return point;
		}
	
	@Override
	public Volume getVolume() {
		return volume;
	}
	
	public Volume getCurrentVolume() {
		// The current volume may be an overlay. The base volume belongs to the tool box state's
		// base screen volume, set to the main one in initializeToolBoxState.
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
		// Stores the new main direction in the shared Mango field, so viewers created later open
		// with the same main view.
		Mango.mainSliceDirection = mainImage.getSliceDirection();
	}
	
	public void updateCrosshairPositions () {
		// Each plane's crosshair comes from the slice numbers of the other two planes. Axial uses
		// sagittal (x) and coronal (y); coronal uses sagittal and axial (z); sagittal uses coronal
		// and axial.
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
		// The viewer is cast to OrthogonalViewer, so other viewer types cannot be passed here.
		viewerSyncer.sync((OrthogonalViewer) viewer, coor, labelType);
	}
	
	@Override
	public void setCurrentTimepoint(int val) {
		// An out-of-range value is ignored, but the stored timepoint is still reapplied to the
		// volume and overlays. A call with -1 therefore just refreshes the current timepoint.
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
		// After the superclass moves the slice, synced viewers follow this viewer's new
		// coordinate.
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
		// New points use the tool box colour and start selected. The clipboard undo state is reset
		// before the manager changes.
		POI addedPOI = new POI(coor.xInt, coor.yInt, coor.zInt, toolBox.getROIColor());
		addedPOI.setSelectedState(true);
		resetAllClipboardsUndo();
		poiManager.addPOI(addedPOI);
		updateFrameMenu();
		repaint();
		return addedPOI;
	}

	public POI makeSpecialPOI(Color specialColor) {
		POI addedPOI = null;
		// Delegates to whichever slice is main; the returned point is then marked selected and
		// special.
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

	public POI makeSpecialPOI(Coordinate coor, Color specialColor) {
		// x,y,z,color
		POI addedPOI = new POI(coor.xInt, coor.yInt, coor.zInt, -1);
		addedPOI.setSpecialColor(specialColor);
		addedPOI.setSelectedState(true);
		addedPOI.setSpecialState(true);
		// Special points use colour -1 with their own display colour and live in a manager
		// separate from ordinary points.
		poiManagerSpecial.addPOI(addedPOI);
		updateFrameMenu();
		repaint();
		return addedPOI;
	}
	
	public ViewerController[] getAllViewerControllers(boolean includeSelf) {
		ViewerController controllers[] = null;

		// Returns null when Mango.getAllSliceViewers returns null; otherwise the viewers
		// themselves, since each OrthogonalViewer is a ViewerController.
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
				// Flip type 0 is left/right, 1 anterior/posterior, anything else
				// superior/inferior. After the flip the screen volume rereads the volume's origin
				// and the origin differences reset.
				if (flipType == 0)
					volume.flipLR();
				else if (flipType == 1)
					volume.flipAP();
				else
					volume.flipSI();
			}
			screenVol.originImage = volume.getOrigin();
			updateOriginDiff();
		if (frame != null)
			frame.updateMenu();
		updateScreenSlices();
		paintAllSlices();
	}
	
	@Override
	public void flipAlongAxis(Volume aVolume, int flipType) {
		// This overload flips any volume, such as an overlay, and leaves the base screen volume's
		// origin as it was.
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
	
	public void initializeToolBoxState () {
		// Needs volume and screenVol to exist. The base and current entries both point at the main
		// screen volume, and an empty or reversed display range is computed before it is copied
		// into the screen range.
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

	@Override
	public void updateScreenRatio() {
		// In global mode one ratio serves every viewer: 255 over the tool box range, so a range of
		// 0..1000 gives 0.255. Otherwise the screen volume computes its own ratio.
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
		// With a fixed timeseries range the screen range is kept across timepoints. Otherwise each
		// change rescans min and max and resets the screen range to them.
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
		// Resets the origin, the LUT and the screen range to the full image range.
		updateOrigin();
		screenVol.lutManager.initLUT();
		screenVol.setScreenMin(volume.getImageMin());
		screenVol.setScreenMax(volume.getImageMax());
		screenVol.updateScreenRatio();

		toolBox.updateCurrentState();

		// Once initialized, the new range is stored as the volume's display values. The header is
		// marked dirty only when the change came neither from a revert nor from the first
		// background-load range check. Both flags are cleared right after, so each suppresses just
		// one call.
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

	public boolean canWriteROIFile() {
		// Writing is possible when an ROI buffer exists or any line or point manager has been
		// used, even if it is empty now.
		return roiBuffer != null || loiManagersHaveBeenUsed()
				|| poiManager.isUsed();
	}

	public boolean isROIEmpty() {
		// Empty means no voxels (or no buffer at all), no line shapes in any plane and no points.
		return ((roiBuffer == null || roiManager.isEmpty())
				&& !loiManagersHaveShapes() && !poiManager.hasPoints());
	}
    
    public void importROIAsText(File aFile) {

		BufferedReader reader = null;

		try {

		    // Each line holds one shape as key=value fields, each ended by a space, followed by
		    // "(x,y)" pairs. "closed=t slice=12 plane=axial color=2 type=line points=2 (3,4) (5,6)
		    // " gives an axial line on slice 12 from (3,4) to (5,6), closed because the character
		    // after "closed=" is "t".
		    reader = new BufferedReader(new FileReader(aFile));

		    boolean isClosed;
		    int aSlice, aColor, pointsIndexStart, pointsIndexEnd;
		    String typeROI, aDirection;
		    String line = reader.readLine();
		    int pointX, pointY, numPoints, lastPointIndexStart,
			    lastPointIndexComma, lastPointIndexEnd;

		    // A malformed line throws, which ends the import at that line. Shapes already added
		    // stay, and the slices are still refreshed below.
		    while (line != null) {

				//Get Value of Primitive Shape
				isClosed = line.substring(
					line.indexOf("closed=") + 7,
					line.indexOf("closed=") + 8).equals("t");
	
				aSlice = Integer.parseInt(line.substring(
					line.indexOf("slice=") + 6,
					line.indexOf(" ", line.indexOf("slice=") + 6)));
	
				aDirection = line.substring(
					line.indexOf("plane=") + 6,
					line.indexOf(" ", line.indexOf("plane=") + 6));
	
				aColor = Integer.parseInt(line.substring(
					line.indexOf("color=") + 6,
					line.indexOf(" ", line.indexOf("color=") + 6)));
				 
				typeROI = line.substring(line.indexOf("type=") + 5,
					line.indexOf(" ", line.indexOf("type=") + 5));
	
				pointsIndexStart = line.indexOf("points=") + 7;
				pointsIndexEnd = line.indexOf(" ", pointsIndexStart);
				numPoints = Integer.parseInt(line.substring(
					pointsIndexStart, pointsIndexEnd));
	
				lastPointIndexStart = line.indexOf("(", pointsIndexEnd);
				lastPointIndexComma = line.indexOf(",",
					lastPointIndexStart);
				lastPointIndexEnd = line.indexOf(")", lastPointIndexComma);
	
				// Handle Point POI
				pointX = 0;
				pointY = 0;
	
				// A point uses its first pair as x and y and the slice number as z, whatever the
				// plane field says.
				if (typeROI.equals("point")) {
	
				    pointX = Integer.parseInt(line.substring(
					    lastPointIndexStart + 1,
					    lastPointIndexComma));
	
				    pointY = Integer.parseInt(line.substring(
					    lastPointIndexComma + 1,
					    lastPointIndexEnd));
	
				    poiManager.addPOI(new POI(pointX, pointY, aSlice,
					    aColor));
	
				} // Handle Line or Area
				else if (typeROI.equals("line") || typeROI.equals("area")) {
	
				    // The first pair starts the path and each later pair draws a segment to it.
				    // The search indices then move past the current ")" to the next pair.
				    GeneralPath aPath = new GeneralPath();
	
				    boolean movedTo = false;
				    for (int ctrPoints = 0; ctrPoints < numPoints; ctrPoints++) {
	
				    	pointX = Integer.parseInt(line.substring(
				    		lastPointIndexStart + 1,
				    		lastPointIndexComma));
		
				    	pointY = Integer.parseInt(line.substring(
				    		lastPointIndexComma + 1,
				    		lastPointIndexEnd));
				    	
	
						if (!movedTo) {
						    aPath.moveTo(pointX, pointY);
						    movedTo = true;
						} else {
						    aPath.lineTo(pointX, pointY);
						}
		
						// Parse next Point
						lastPointIndexStart = line.indexOf("(",
						    lastPointIndexEnd);
		
						lastPointIndexComma = line.indexOf(",",
						    lastPointIndexStart);
						lastPointIndexEnd = line.indexOf(")",
							lastPointIndexComma);
				    }
	
				    if (isClosed) {
				    	aPath.closePath();
				    }
	
				    // The plane name picks the line manager; any other name drops the shape.
				    if (aDirection.equals("axial")) {
	
						loiManagerAxial.addLOI(new LOIShape(
						aPath.getPathIterator(null), aSlice,
							aColor, this));
		
				    } else if (aDirection.equals("coronal")) {
	
					loiManagerCoronal.addLOI(new LOIShape(
						aPath.getPathIterator(null), aSlice,
							aColor, this));
		
				    } else if (aDirection.equals("sagittal")) {
	
					loiManagerSagittal.addLOI(new LOIShape(
						aPath.getPathIterator(null), aSlice,
							aColor, this));
		
				    }

				} // End If Type ROI
	
				line = reader.readLine();
	
		    }

		} catch (Exception ex) {
		    System.err.println("importROIAsText(): " + ex.getMessage());
		} finally {

		    try {

				// Close errors are ignored, including the case where the reader was never opened.
				reader.close();
	
		    } catch (Exception ex) {
		    }

		}
		
		updateROISlices();
		
		this.repaint();

    } // End of importROIAsText()
    
    /**
     * Clears the imported volume and requests garbage collection.
     * 
     * @param importVolume the volume to clear
     */
    public void importROICompleted(Volume importVolume) {
    	 if (importVolume != null) {
    	    	importVolume.clearImage();
    	    }
    		
    		importVolume = null;
    		System.gc();
    }

    /**
     * Writes the ROI buffer to a file using a background thread. If there are
     * no ROI to write but an ROI file already exists it is deleted.
     *
     * @param selectedFile
     */
    public void writeROI(File selectedFile) {

    	// A null file means saving to the known ROI file, making a default name if none exists; a
    	// given file becomes the new known ROI file.
    	if(selectedFile == null) {
    	    // Update the existing ROI file
    	    selectedFile = roiFileGZIP;
    	    if(selectedFile == null) {
    		makeROIGZIPFile();
    		selectedFile = roiFileGZIP;
    	    }
    	} else {
    	    // A new ROI file is being created
    	    roiFileGZIP = selectedFile;
    	}
	
    	String ext = ".nii.gz";
    	String filename = selectedFile.getName();
    	// A name without ".nii.gz" gets ".nii.gz" appended, so "scan_roi" becomes
    	// "scan_roi.nii.gz"; roiFileGZIP is updated too.
    	if( !filename.endsWith(ext) ) {
    	    selectedFile = roiFileGZIP = new File(roiFileGZIP.getParent(), roiFileGZIP.getName()
    		    + "." + "nii" + ".gz");
    	}

    	// With nothing to save, an existing ROI file is deleted and success is reported at once,
    	// so a pending close still goes ahead.
    	if (isROIEmpty()) {
    	    // There is no ROI to save
    	    if(roiFileGZIP.exists()) {
    		roiFileGZIP.delete();
    	    }
    	    roiSaved(true, null);
    	    return;
    	}

    	// Final reference for the worker thread
    	final File file = selectedFile;

    	// The write runs on its own thread, and roiSaved reports the result on the event thread.
    	// If canWriteROIFile is false when the thread runs, nothing is written or reported.
    	final Thread workThread = new Thread(new Runnable() {
    	    public void run() {

    	    // Temporary save: Start - Progress Bar and Disable Nav buttons
    	    if (canWriteROIFile() == true) {

    		startIndeterminateProgressBar();
    		setNavigationDisabled(true);

    		// The extension and the ROI image use the byte order of the source image.
    		boolean isLittleEndian = volume.getImageType().isLittleEndian();

    		// Point POIs
    		byte[] poiBytes  = poiManager.getData();

    		// Axial LOIs
    		byte[] axialBytes  = loiManagerAxial.getData();

    		// Coronal LOIs
    		byte[] coronalBytes = loiManagerCoronal.getData();

    		// Sagittal LOIs
    		byte[] sagittalBytes = loiManagerSagittal.getData();

    		// Save POIs and LOIs to File

    		// File Extension consists of extension code (4 bytes), size of each
    		// keyStorage (Point, Axial, Coronal, Sagittal), four bytes each (16 total bytes)
    		int extSize = 0;

    		// The size is the four payloads, plus a 4-byte length for each block and 8 bytes for
    		// the leading size and type ints, then padded. With 12 point bytes and no lines:
    		// 12+16+8 = 36, and 36 % 16 = 4, so 12 bytes of padding give 48.
    		if (poiBytes != null || axialBytes != null || coronalBytes != null
    			|| sagittalBytes != null) {

    		    if (poiBytes != null) {
    			extSize += poiBytes.length;
    		    }
    		    extSize += 4;
    		    if (axialBytes != null) {
    			extSize += axialBytes.length;
    		    }
    		    extSize += 4;
    		    if (coronalBytes != null) {
    			extSize += coronalBytes.length;
    		    }
    		    extSize += 4;
    		    if (sagittalBytes != null) {
    			extSize += sagittalBytes.length;
    		    }
    		    extSize += 4;

    		    // Total Size of extension is padded to a multiple of 16
    		    extSize += 8; // 8 extra bytes for first int and extension type 
    		    int diffIntegral = 16 - (extSize % 16);
    		    extSize += diffIntegral;

    		}

    		byte[] extensionData = null;

    		// Layout: total size, type 0, then a length and the bytes for points, axial, coronal
    		// and sagittal lines in that order, where a zero length marks an empty block. The
    		// padding stays zero, since new byte arrays are zero-filled.
    		if (extSize > 0) {
    		    extensionData = new byte[extSize];
    		    ByteBuffer extensionBuf = ByteBuffer.wrap(extensionData);
    		    extensionBuf.order(isLittleEndian ? ByteOrder.LITTLE_ENDIAN
    			    : ByteOrder.BIG_ENDIAN);

    		    // Write total size of extension
    		    extensionBuf.putInt(extSize);

    		    // Write extension type
    		    extensionBuf.putInt(0);

    		    // Point POIs
    		    if (poiBytes != null) {
    			extensionBuf.putInt(poiBytes.length);
    			extensionBuf.put(poiBytes);
    		    } else {
    			// Write 0, indicating no shapes of this type
    			extensionBuf.putInt(0);
    		    }

    		    // Axial LOIs
    		    if (axialBytes != null) {
    			extensionBuf.putInt(axialBytes.length);
    			extensionBuf.put(axialBytes);
    		    } else {
    			// Write 0, indicating no shapes of this type
    			extensionBuf.putInt(0);
    		    }

    		    // Coronal LOIs
    		    if (coronalBytes != null) {
    			extensionBuf.putInt(coronalBytes.length);
    			extensionBuf.put(coronalBytes);
    		    } else {
    			// Write 0, indicating no shapes of this type
    			extensionBuf.putInt(0);
    		    }

    		    // Sagittal LOIs
    		    if (sagittalBytes != null) {
    			extensionBuf.putInt(sagittalBytes.length);
    			extensionBuf.put(sagittalBytes);
    		    } else {
    			// Write 0, indicating no shapes of this type
    			extensionBuf.putInt(0);
    		    }

    		}

    		// Save POIs and LOIs to File: End

    		int xDim = volume.getXDim();
    		int yDim = volume.getYDim();
    		int zDim = volume.getZDim();
    		double xSize = volume.getXSize();
    		double ySize = volume.getYSize();
    		double zSize = volume.getZSize();

    		int maxBitValue = 0;
    		boolean written = false;

    		// The highest ROI colour value present becomes both the image and display maximum of
    		// the written file.
    		if (roiManager != null) {
       		    maxBitValue = roiManager.findMaxBitValue();
    		}

    		try {

		    ImageDimensions id = new ImageDimensions(xDim+1, yDim+1, zDim+1, 1);
    		    VoxelDimensions vd = new VoxelDimensions(xSize, ySize, zSize, 0.0);
    		    ImageType it = new ImageType(1, 3, 8, isLittleEndian);
		    
    		    Header header = new Header(it, id, vd);
    		    		    
    		    header.setImageFile(file);
    		    header.setOrientation("XYZ+--");

    		    // Max/Min Pixel Values
    		    header.getImageRange().setDisplayMax(maxBitValue);
    		    header.getImageRange().setDisplayMin(0.0);
    		    header.getImageRange().setImageMax(maxBitValue);
    		    header.getImageRange().setImageMin(0.0);

    		    header.setCompression(true);

    		    Volume vol = null;

    		    // With an ROI buffer the written volume wraps it. Without one, only points or
    		    // lines exist and the volume is built from the header alone.
    		    if (roiBuffer != null) {
    			vol = new Volume(header, file, null,
    				new ByteBuffer[] { roiBuffer });
    		    } else {
    			vol = new Volume(header, true);
    		    }

    		    vol.setExtension(extensionData);
    		    vol.setAsROIBuffer();
    		    
    		    vol.setOrigin(volume.getOrigin());
    		    
    		    // The bounds cover the whole source volume, inclusive.
    		    ImageBounds ib = new ImageBounds(0,xDim-1,0,yDim-1,0,zDim-1);
    		    
    		    vol.setImageDescription("Mango ROI");
    		    
    		    vol.writeFilesAs(file, it, 0,
				volume.getOrientationString(), 
				volume.getOrigin(), true, 3, null, false, false,
				null, false, -1, true, false, false, false, 0.0, false, false, false, ib, 
				xSize, ySize, zSize, 0.0, true);

    		    // On success the bar ends, navigation comes back and roiSaved(true) carries on
    		    // with any pending close.
    		    endIndeterminateProgressBar();
    		    written = true;
    		    setNavigationDisabled(false);
    		    roiSaved(true, null);

    		} catch (Exception ex) {

    		    // On failure navigation comes back, roiSaved(false) cancels a pending close and
    		    // any application exit, and the message is shown.
    		    endIndeterminateProgressBar();
    		    setNavigationDisabled(false);
    		    roiSaved(false, null);
    		    Mango.getInstance().showErrorDialog(
    			    "Problem writing file! \n" + ex.getMessage(),
    			    "ROI Export Error");

    		} finally {

    		    // Dirty flags are cleared in finally, but only once the write has succeeded.
    		    if (written) {
    		    if (roiManager != null) {
    			roiManager.setAsSaved();
    		    }

    		    if (poiManager != null) {
    			poiManager.setDirtyState(false);
    		    }

    		    if (loiManagerAxial != null) {
    			loiManagerAxial.setDirtyState(false);
    		    }

    		    if (loiManagerCoronal != null) {
    			loiManagerCoronal.setDirtyState(false);
    		    }

    		    if (loiManagerSagittal != null) {
    			loiManagerSagittal.setDirtyState(false);
    		    }
    		    }

    		}

    	    }

    	    }
    	});

    	workThread.start();

    } // End of writeROI()
    
    @Override
	public void initializeCurrentROI(){
    	super.initializeCurrentROI();
    	// Only when an ROI buffer exists is the current colour pushed to the recent colours and
    	// the menu refreshed.
    	if (roiBuffer != null) {
			mango.setRecentColor(roiManager.getCurrentROI());	
			if(frame != null) {
			    frame.updateMenu();
			}
        }
    }
    public void removeLOI(LOIShape shape) {

		int sliceDirection = shape.getSliceDirection();
	
		// 0 = axial, 1 = coronal, otherwise sagittal
		if (sliceDirection == 0) {
		    loiManagerAxial.removeLOI(shape);
		} else if (sliceDirection == 1) {
		    loiManagerCoronal.removeLOI(shape);
		} else {
		    loiManagerSagittal.removeLOI(shape);
		}
	
    }

    public void removePermanentLOI(LOIShape shape) {

		// Same plane choice as removeLOI, but for the permanent line managers.
		int sliceDirection = shape.getSliceDirection();
	
		if (sliceDirection == 0) {
		    loiManagerAxialP.removeLOI(shape);
		} else if (sliceDirection == 1) {
		    loiManagerCoronalP.removeLOI(shape);
		} else {
		    loiManagerSagittalP.removeLOI(shape);
		}
	
    }

    public void removePOI(POI poi) {
		poiManager.removePOI(poi);
    }

    public void removeSpecialPOI(POI poi) {
		poiManagerSpecial.removePOI(poi);
    }
    
    /**
     * Creates a new ROIManager when there is no start operation or the start
     * operation is a time operation.
     */
    @Override
	protected void initializeROIManager() {
    	// A viewer made for a non-time start operation keeps the ROI manager that loadImage took
    	// from the operation. Every other case gets a fresh manager sized to the volume and set to
    	// the tool box colour. volumeOperationCompleted clears startOperation before calling this
    	// again, so a fresh manager replaces the borrowed one then.
    	if(startOperation == null || startOperation.isTimeOperation()) {
    	    roiManager = new ROIManager(this, mango.getEditClipboard(), 
    		    volume.getXDim(), volume.getYDim(), volume.getZDim());
    	    roiManager.setProgressBarListener(toolBox);
    	    roiManager.setCurrentROI(toolBox.getROIColor());
    	}
    }

    /** 
     * No-op
     */
    @Override
    public void pointChanged(POI point) {

	}// End of pointChanged()

    @Override
    public void pointDeleted(POI point){
    	// Point and line events go to the superclass first, then to the surface render when one
    	// exists and is syncing shapes.
    	super.pointDeleted(point);
    	if (surfaceRender != null && surfaceRender.isSyncingShapes()){
    		surfaceRender.deleteROIPoint(point);
    	}
    }
    
    @Override
    public void pointAdded(POI point){
    	super.pointAdded(point);
    	if (surfaceRender != null && surfaceRender.isSyncingShapes()){
    		surfaceRender.addMarker(point);
    	}
    }
    
    @Override
    public POI addPointFromSurface(Coordinate coor, int color){
    	// Points made on the surface are added through the manager with its two flags and
    	// announced with super.pointAdded, not this class's override, so the render is not asked
    	// to add a marker for a point it just made.
    	POI poi = new POI(coor.xInt, coor.yInt, coor.zInt, color);
    	this.poiManager.addPOI(poi,true,false);
    	super.pointAdded(poi);
    	return poi;
    }
    
    public void removePointFromSurface(POI poi){
    	// Same bypass on removal: super.pointDeleted skips the surface echo.
    	this.poiManager.removePOI(poi,true,false);
    	super.pointDeleted(poi);
    }
    
    public LOIShape addLineFromSurface(Coordinate start,Coordinate end,int color, int dir){
    	GeneralPath path = new GeneralPath();
    	LOIShape loi = null;
    	// dir picks the plane and the two coordinates that form the 2D line. 0 uses x,y on slice
    	// z; 1 uses x,z on slice y; anything else uses y,z on slice x. The shape is built without
    	// a user, and the user is set after it is added.
    	if (dir == 0){
    		path.moveTo(start.xInt, start.yInt);
    		path.lineTo(end.xInt, end.yInt);
    		loi = new LOIShape(path.getPathIterator(null), start.zInt, color, null);
    		loiManagerAxial.addLOI(loi);
    	}
    	else if (dir == 1){
    		path.moveTo(start.xInt, start.zInt);
    		path.lineTo(end.xInt, end.zInt);
    		loi = new LOIShape(path.getPathIterator(null), start.yInt, color, null);
    		loiManagerCoronal.addLOI(loi);
    		
    	}
    	else{
    		path.moveTo(start.yInt, start.zInt);
    		path.lineTo(end.yInt, end.zInt);
    		loi = new LOIShape(path.getPathIterator(null), start.xInt, color, null);
    		loiManagerSagittal.addLOI(loi);
    	}
    	if (loi != null){
    		loi.setUser(this);
    		// super.shapeAdded skips the surface echo done by this class's shapeAdded.
    		super.shapeAdded(loi);
    	}
    	return loi;
    }
    
    public void removeLineFromSurface(LOIShape loi){
    	if (loi == null){
    		return;
    	}
    	if (loi.getSliceDirection() == 0){
    		loiManagerAxial.removeLOI(loi, false);
    	}
    	else if (loi.getSliceDirection() == 1){
    		loiManagerCoronal.removeLOI(loi, false);
    	}
    	else{
    		loiManagerSagittal.removeLOI(loi, false);
    	}
    	super.shapeDeleted(loi);
    }
    
    @Override
    public void pointChangingStopped(POI point){
    	super.pointChangingStopped(point);
    	if (surfaceRender != null && surfaceRender.isSyncingShapes()){
    		surfaceRender.updateROIPoint(point);
    	}
    } 
    
    @Override
    public void updateAllPoints(){
    	super.updateAllPoints();
    	if (surfaceRender != null && surfaceRender.isSyncingShapes()){
    		surfaceRender.updateAllROIPoints(poiManager.getAllPOIs());
    	}
    }
    
    @Override
    public void updateAllLines(){
    	super.updateAllLines();
    	if (surfaceRender != null && surfaceRender.isSyncingShapes()){
    		
    		// Each manager returns shapes grouped by slice. Null slices are skipped, and every
    		// shape is flattened into one array for the render.
    		LOIShape[][] axialShapes = this.loiManagerAxial.getAll();
    		LOIShape[][] coronalShapes = this.loiManagerCoronal.getAll();
    		LOIShape[][] sagittalShapes = this.loiManagerSagittal.getAll();
    		Vector<LOIShape> allShapes = new Vector<LOIShape>();
    		
    		for (int ctr = 0; ctr < axialShapes.length; ctr ++){
    			if (axialShapes[ctr] != null){
    				for (int ctrInner = 0; ctrInner < axialShapes[ctr].length; ctrInner ++){
    					allShapes.add(axialShapes[ctr][ctrInner]);
    				}
    			}
    		}
    		for (int ctr = 0; ctr < coronalShapes.length; ctr ++){
    			if (coronalShapes[ctr] != null){
    				for (int ctrInner = 0; ctrInner < coronalShapes[ctr].length; ctrInner ++){
    					allShapes.add(coronalShapes[ctr][ctrInner]);
    				}
    			}
    		}
    		for (int ctr = 0; ctr < sagittalShapes.length; ctr ++){
    			if (sagittalShapes[ctr] != null){
    				for (int ctrInner = 0; ctrInner < sagittalShapes[ctr].length; ctrInner ++){
    					allShapes.add(sagittalShapes[ctr][ctrInner]);
    				}
    			}
    		}
    		surfaceRender.updateAllROILines(allShapes.toArray(new LOIShape[allShapes.size()]));
    	}
    }
    
    @Override
    public void shapeChanged(LOIShape aShape){
    	super.shapeChanged(aShape);
    	if (surfaceRender != null && surfaceRender.isSyncingShapes()){
    		surfaceRender.updateROILine(aShape);
    	}
    }
    
    @Override
    public void shapeAdded(LOIShape aShape){
    	super.shapeAdded(aShape);
    	if (surfaceRender != null && surfaceRender.isSyncingShapes()){
    		surfaceRender.addMarkerLine(aShape);
    	}
    }
    
    @Override
    public void shapeDeleted(LOIShape aShape){
    	super.shapeDeleted(aShape);
    	if (surfaceRender != null && surfaceRender.isSyncingShapes()){
    		surfaceRender.deleteROILine(aShape);
    	}
    }
    public LOIManager getMainImageLOIManager() {

		// Directions other than 0 and 1 fall through to the sagittal manager.
		if (mainImage.getSliceDirection() == 0) {
		    return loiManagerAxial;
		} else if (mainImage.getSliceDirection() == 1) {
		    return loiManagerCoronal;
		}
	
		return loiManagerSagittal;
    }

    public boolean hasDirtyLOIManager() {

		return loiManagerAxial.isDirty() || loiManagerCoronal.isDirty()
			|| loiManagerSagittal.isDirty();
    }
    
    @Override
    public String getImageTitle()
    {
        String name = null;
        
        // Null without a volume or a loaded file. DICOM volumes prefer their own name and fall
        // back to the file-based name when it is null or blank.
        if(volume != null && getLoadedFile() != null) {
            if(volume.isDICOM()) {
        	name =  volume.getDICOMName();
        	if(name == null || name.trim().length() == 0) {
        	    name = Utilities.getImageName(getLoadedFile().getName());
        	}
            }
            else {
        	name = Utilities.getImageName(getLoadedFile().getName());
            }
        }
        return name;
    }

    public void updateWindowTitle() {
        // Does nothing while the viewer is closing.
        if (!isClosing()) {
            String title = "";
            String prefix = "";
            String suffix = "";

            // Unsaved image data puts square brackets around the name, unsaved ROI data
            // parentheses. Either case also sets the window's modified flag on its root pane.
            if (volumeCanBeSaved()) {
                prefix = "[";
                suffix = "]";
                frame.getRootPane().putClientProperty("Window.documentModified", Boolean.TRUE);
            } else if (roiCanBeSaved(true)) {
                prefix = "(";
                suffix = ")";
                frame.getRootPane().putClientProperty("Window.documentModified", Boolean.TRUE);
            } else {
                frame.getRootPane().putClientProperty("Window.documentModified", Boolean.FALSE);
            }

            String name = getImageTitle();

            if (name != null && volume != null && toolBoxState != null && frame != null) {
                // Multi-timepoint titles show a time in world mode, otherwise a position. A loaded
                // range starting at 5 with current index 2 shows 7. The total is the full range
                // when every volume is loaded, else the loaded count plus the start minus 1, so 4
                // loaded from 5 gives 8. A plain series at index 0 of 10 shows "(1 of 10)".
                if (volume.getNumTimepoints() > 1) {
                    if (toolBox.isWorldMode()) {
                        String timeStr = formatter.format(volume.getRealTimeOffset(toolBoxState.currentTimepoint)) + " " + volume.getTimeUnitString();
                        title = prefix + name + suffix + " (" + timeStr + ")";
                    } else if (volume.isLoadedTimepointRange()) {
                        int totalLoaded;

                        if (volume.getNumTimepoints() == volume.getNumLoadedVolumes()) {
                            totalLoaded = volume.getLoadedTimepointRangeFull();
                        } else {
                            totalLoaded = volume.getNumLoadedVolumes() + volume.getLoadedTimepointRangeMin() - 1;
                        }

                        title = prefix + name + suffix + " (" + (volume.getLoadedTimepointRangeMin() + toolBoxState.currentTimepoint) + " of " + totalLoaded + ")";
                    } else {
                        title = prefix + name + suffix + " (" + (toolBoxState.currentTimepoint + 1) + " of " + Math.min(volume.getNumTimepoints(), volume.getNumLoadedVolumes()) + ")";
                    }
                } else if (volume.isLoadedSingleTimepoint()) {
                    // A single loaded timepoint is joined with a dash inside the brackets, as in
                    // "[scan-3]".
                    title = prefix + name + "-" + volume.getLoadedSingleTimepoint() + suffix;
                } else {
                    title = prefix + name + suffix;
                }
            }

            // Zooming appends the zoom string and a percent sign.
            if (isZooming()) {
                title = title + " " + getZoomString() + "%";
            }

            frame.setTitle(title);
        }
    }

    public boolean volumeCanBeSaved() {
        // Two routes qualify. The first is dirty image data that is writable, not ASCII and may be
        // overwritten. The second is a dirty header alone, with clean image data and a writable
        // file. Temporary images never qualify.
        if (volume != null && !isTempImage && ((volume.isDirty() && volume.isWritable(getLoadedFile()) && !volume.isASCII() && !volume.cannotBeOverwritten()) || (volume.hasDirtyHeader() && !volume.hasDirtyImage() && volume.isWritable(getLoadedFile())))) {
            return true;
        }

        return false;
    }

    public boolean canBeSaved() {
        if (volume != null && (volumeCanBeSaved() || roiCanBeSaved(false))) {
            return true;
        }

        return false;
    }

    public boolean roiCanBeSaved(boolean saveAs) {
        // saveAs true ignores whether an ROI file is known; otherwise a known ROI file is
        // required. Any dirty ROI, line or point manager then qualifies.
        if (roiManager != null && (saveAs || roiFileGZIP != null) && (roiManager.isDirty() || hasDirtyLOIManager() || poiManager.isDirty())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Get this <code>OrthogonalViewer</code>'s frame.
     */
    public JFrame getFrame() {
        return frame;
    }

    /**
     * Get this <code>OrthogonalViewer</code>'s frame.
     */
    public ViewerFrame getViewerFrame() {
        return frame;
    }

    public void addToFrame() {
        // Keys typed while this component has focus reach keyPressed and keyReleased.
        addKeyListener(this);

        frame = new ViewerFrame(mango, this);
        frame.initialize();

        // The syncer comes from the application here. If syncing is on, other viewers move to this
        // one's coordinate at once.
        viewerSyncer = mango.getViewerSyncer();

        if (isSynced()) {
            viewerSyncer.sync(this, getCurrentCoordinate(), toolBox.getCoordinateType());
        }

        this.requestFocusInWindow();

        mango.updateAllFunctionHotKeys();
    }

    public void setShowOrientation(boolean bool) {
        // Each of these setters stores the choice in a shared Mango field that
        // initializeViewOptions reads for later viewers.
        super.setShowOrientation(bool);

        Mango.viewOrientation = bool;
    }

    public void setShowROIStats(boolean bool) {
        super.setShowROIStats(bool);

        Mango.viewROIStats = bool;
    }

    public void setShowLowerCrosshairs(boolean bool) {
        super.setShowLowerCrosshairs(bool);

        Mango.viewLowerCrosshairs = bool;
    }

    public void setShowMainCrosshairs(boolean bool) {
        super.setShowMainCrosshairs(bool);

        Mango.viewMainCrosshairs = bool;
    }

    public int getCurrentOverlayIndex() {
        // The code minus one, so -1 when the base image is current.
        return toolBoxState.overlay - 1;
    }

    public int getCurrentOverlayCode() {
        return toolBoxState.overlay;
    }

    public boolean isOverlayMode() {
        return toolBoxState.overlay > 0;
    }

    public void initializeViewOptions() {
        // 0 = axial, 1 = coronal, otherwise sagittal
        if (Mango.mainSliceDirection == 0) {
            mainImage = axialImage;
            lowerImageLeft = coronalImage;
            lowerImageRight = sagittalImage;
        } else if (Mango.mainSliceDirection == 1) {
            mainImage = coronalImage;
            lowerImageLeft = sagittalImage;
            lowerImageRight = axialImage;
        } else {
            mainImage = sagittalImage;
            lowerImageLeft = axialImage;
            lowerImageRight = coronalImage;
        }

        // ROI Options
        setShowROIMask(Mango.viewROIMask);
        // Then the shared preferences are applied: ROI display, slice mode (multi-slice is not
        // restored), crosshairs, orientation labels and overlay visibility.
        setShowROIEdge(Mango.viewROIEdge);
        setShowROIStats(Mango.viewROIStats);

        // Slice Modes
        singleSliceMode = Mango.viewSingleSliceMode;
        orthoSliceMode = !Mango.viewSingleSliceMode;
        multiSliceMode = false;

        // Crosshair Options
        setShowMainCrosshairs(Mango.viewMainCrosshairs);
        setShowLowerCrosshairs(Mango.viewLowerCrosshairs);
        setShowOrientation(Mango.viewOrientation);

        // OverlayOptions
        setShowCurrentOverlay(Mango.viewOverlayCurrent);
        setShowAllOverlay(!Mango.viewOverlayCurrent);
    }

    protected void initializeViewer() {
        // The public path defers volumeLoaded to the event thread.
        initializeViewer(false);
    }

    private void initializeViewer(boolean sameThread) {
        try {
            // The order matters. The tool box state needs volume and screenVol. The slices need
            // the overlay manager's array. The managers and the layout come before the transforms
            // and LUT are set up.
            toolBoxState = new ToolBoxState();
            initializeToolBoxState();

            overlayManager = new OverlayManager(this);

            axialImage = new ScreenSlice(this);
            coronalImage = new ScreenSlice(this);
            sagittalImage = new ScreenSlice(this);

            initializeViewOptions();

            // A one-slice volume forces single-slice mode and picks the main view from the third
            // character of the orientation string: X gives sagittal, Y coronal, Z axial. Any other
            // character keeps the direction chosen from the preferences.
            if (volume.getImageDimensions().getSlices() == 1) {
                singleSliceMode = true;
                multiSliceMode = false;
                orthoSliceMode = false;

                String orientation = volume.getOrientationString();

                if (orientation.charAt(2) == 'X') {
                    mainImage = sagittalImage;
                    lowerImageLeft = axialImage;
                    lowerImageRight = coronalImage;
                } else if (orientation.charAt(2) == 'Y') {
                    mainImage = coronalImage;
                    lowerImageLeft = sagittalImage;
                    lowerImageRight = axialImage;
                } else if (orientation.charAt(2) == 'Z') {
                    mainImage = axialImage;
                    lowerImageLeft = coronalImage;
                    lowerImageRight = sagittalImage;
                }
            }

            mainImage.setMainImageState(true, false, false);
            lowerImageLeft.setMainImageState(false, true, false);
            lowerImageRight.setMainImageState(false, false, true);

            // Each plane gets its in-plane sizes and the slice count along its normal. Axial takes
            // x,y with z slices, coronal x,z with y, sagittal y,z with x; the last argument is the
            // direction code 0, 1 or 2.
            axialImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getXDim(), volume.getYDim(), getLongestDim(), volume.getZDim(), volume.getXSize(), volume.getYSize(), volume.getZSize(), getLongestDimSize(), 0);
            coronalImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getXDim(), volume.getZDim(), getLongestDim(), volume.getYDim(), volume.getXSize(), volume.getZSize(), volume.getYSize(), getLongestDimSize(), 1);
            sagittalImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getYDim(), volume.getZDim(), getLongestDim(), volume.getXDim(), volume.getYSize(), volume.getZSize(), volume.getXSize(), getLongestDimSize(), 2);

            // The initial crosshairs use the same pairing as updateCrosshairPositions.
            axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice());
            coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice());
            sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice());

            mainImage.setShowCrosshairs(isShowingMainCrosshairs());
            lowerImageLeft.setShowCrosshairs(isShowingLowerCrosshairs());
            lowerImageRight.setShowCrosshairs(isShowingLowerCrosshairs());

            axialImage.setOrientationCertainty(getOrientationCertainty());
            coronalImage.setOrientationCertainty(getOrientationCertainty());
            sagittalImage.setOrientationCertainty(getOrientationCertainty());

            axialImage.setShowLineLength(isShowingRuler());
            coronalImage.setShowLineLength(isShowingRuler());
            sagittalImage.setShowLineLength(isShowingRuler());

            axialImage.setShowLineAngle(isShowingAngle());
            coronalImage.setShowLineAngle(isShowingAngle());
            sagittalImage.setShowLineAngle(isShowingAngle());

            axialImage.setShowOrientation(isShowingOrientation());
            coronalImage.setShowOrientation(isShowingOrientation());
            sagittalImage.setShowOrientation(isShowingOrientation());

            updateShowOverlay();

            histogram = new Histogram(this);
            crosssection = new Crosssection(this);
            timeseries = new Timeseries(this);

            initializeROIManager();
            initializeLOIManagers();
            initializePOIManager();

            this.setVisible(true);
            this.setDoubleBuffered(true);
            this.setOpaque(true);
            this.setBackground(Constants.BACKGROUND_COLOR);
            this.setLayout(new OverlayLayout(this));

            // All three slices share this panel under an OverlayLayout.
            this.add(lowerImageLeft);
            this.add(lowerImageRight);
            this.add(mainImage);

            this.validate();

            calculateScreenSliceTransforms();
            super.initializeViewer();
            updateTransformMode();
            updatelutManager();

            windowManager = new ViewerWindowManager(mango, this);

            // sameThread is true only for loadImageSameThread, which needs loading finished before
            // it returns.
            volumeLoaded(true, sameThread);

            // With a start operation the bar keeps running; doVolumeLoaded ends it before starting
            // the operation.
            if (startOperation == null) {
                endIndeterminateProgressBar();
            }

        } catch (Exception ex) {
            System.err.println("Problem initializing image!");
            System.err.println("initializeViewer(): " + ex.getMessage());
            ex.printStackTrace();

            // A failure reports volumeLoaded(false) on the event thread, which removes the viewer
            // from the application.
            endIndeterminateProgressBar();

            showErrorDialog("Problem initializing image!", "Image Load Failed");
            volumeLoaded(false);
        }
    }

    public void closeAssociatedWindow(String aDescription) {
        // Needs windowManager, which exists from initialization until cleanUp.
        windowManager.closeAssociatedWindow(aDescription);
    }

    public void associatePluginWindow(String aDescription, JFrame aFrame) {
        // The plugin frame is wrapped, registered to close with the viewer, and added as a key
        // event source.
        ViewerAssociatedWindow vaw = new ViewerAssociatedWindow(this, aFrame, aDescription);
        windowManager.associate(vaw);
        KeyEventManager.addSource(aFrame);
    }

    public void associateWindow(ViewerAssociated aWindow) {
        windowManager.associate(aWindow);
    }

    public ViewerAssociated[] getAllAssociatedWindows() {
        if (windowManager != null) {
            return windowManager.getAllViewerAssociatedWindows();
        } else {
            return null;
        }
    }

    public boolean canUpdateMenu() {
        // Menu updates are held while a revert is in progress.
        return !revertingToSaved;
    }

    public void setROIFile(URI uri) {
        // Only file URIs set the ROI file; others leave it unchanged.
        if (Utilities.URIisFile(uri)) {
            roiFileGZIP = new File(uri);
        }
    }

    public void setPublic(boolean isPublic) {
        volume.setPublic(isPublic);
    }

    ///
    ///
    /// Interface-Specific Action Methods
    ///
    ///

    public void roiSaved(final boolean success, final BufferedOutputStream output) {
        // Runs on the event thread. A given output stream is closed first, with errors ignored.
        Runnable runner = new Runnable() {
            public void run() {
                if (output != null) {
                    try {
                        output.close();
                    } catch (Exception ex) {
                    }
                }

                roiManagerWillBeSaved = false;

                // Success marks every manager saved and completes a pending close once no image
                // save is pending either.
                if (success) {
                    roiManager.setAsSaved();
                    loiManagerAxial.setDirtyState(false);
                    loiManagerCoronal.setDirtyState(false);
                    loiManagerSagittal.setDirtyState(false);
                    poiManager.setDirtyState(false);

                    updateWindowTitle();
                    updateFrameMenu();

                    if (closeOnSave && !volumeWillBeSaved && !roiManagerWillBeSaved) {
                        cleanUp();
                    }
                } else { // if the ROI file is not saved for any reason
                    // Failure keeps the viewer open and cancels an application exit in progress.
                    setClosing(false);
                    Mango.clearIsExiting();
                }
            }
        };

        SwingUtilities.invokeLater(runner);
    }

    //
    // VolumeUser Interface Methods
    //

    public void volumeRevertedToSaved(final boolean success) {
        final OrthogonalViewer viewer = this;

        Runnable runner = new Runnable() {
            public void run() {
            	// On success the viewer re-registers as user, stats user and progress listener of
            	// the reverted volume and rereads the origin. It takes the display range when that
            	// is valid, else the image range.
            	if(success) {
                    volume.setUser(viewer);
                    volume.setImageStatsUser(viewer);
    				volume.setProgressBarListener(toolBox);

                    if (frame != null) {
                        frame.updateMenu();
                    }

                    screenVol.originImage = volume.getOrigin();
                    updateOriginDiff();

                    if (volume.getDisplayMax() > volume.getDisplayMin()) {
                        screenVol.setScreenMin(volume.getDisplayMin());
                        screenVol.setScreenMax(volume.getDisplayMax());
                    } else {
                        screenVol.setScreenMin(volume.getImageMin());
                        screenVol.setScreenMax(volume.getImageMax());
                    }
                    
                    screenVol.updateScreenRatio();
                    updateScreenSlices();
                    
                    toolBox.updateCurrentState();

                    // If the range is still empty, findMaxMin computes it, and revertingToSaved
                    // stays set until reinitializeScreenValues runs from the range callback, so
                    // that update does not mark the header dirty. Otherwise the flag is cleared
                    // here.
                    if (screenVol.getScreenMax() <= screenVol.getScreenMin()) {
                    	volume.findMaxMin(screenVol);
                    } else {
                        revertingToSaved = false;
                    }
                } else {
                    revertingToSaved = false;
                }

                endIndeterminateProgressBar();
                updateWindowTitle();
                setNavigationDisabled(false);

                // A revert started with loadNext continues the application's load chain once it
                // has finished.
                if (loadNextAfterRevert) {
                    mango.loadNextViewer();
                    loadNextAfterRevert = false;
                }
            }
        };

        SwingUtilities.invokeLater(runner);
    }

    public void volumeOperationCompleted(final boolean success, final boolean dataScalesWereApplied, final String message) {
        Runnable runner = new Runnable() {
            public void run() {
                if (success) {
                    // A viewer made for a start operation recomputes its range, using the global
                    // range when the base image is current in global mode. It then drops the
                    // operation and builds a fresh ROI manager. Other operations recompute the
                    // current screen volume's range.
                    if (startOperation != null) {
                        if (toolBox.isGlobal()) {
                            if (getToolBoxState().screenVol.isBaseImage()) {
                                toolBox.updateGlobalRange();
                                updateViewer();

                            } else {
                                getToolBoxState().screenVol.getVolume().findMaxMin(getToolBoxState().screenVol);
                            }

                        } else {
                            getToolBoxState().screenVol.getVolume().findMaxMin(getToolBoxState().screenVol);
                        }

                        startOperation = null;
                        initializeROIManager();

                    } else {
                        getToolBoxState().screenVol.getVolume().findMaxMin(getToolBoxState().screenVol);
                    }
                } else {
                    showErrorDialog("Problem accessing work files!", "Image Operation Failed");
                }

                frame.updateMenu();
            }
        };

        SwingUtilities.invokeLater(runner);
    }

    public void volumeSaved(final boolean success, final boolean doReload, final ProgressBar pb, final Volume overlayToClear, final boolean isCopy) {
        Runnable runner = new Runnable() {
            public void run() {
                // Copies finish their bar at once and never reload or close the viewer.
                if (isCopy && pb != null) {
                    pb.setIndeterminateMode(false);
                    pb.setValue(pb.getMax());
                }

                boolean reload = doReload;

                if (isCopy) {
                    reload = false;
                }

                // The pending image save ends and the reload flag is set first. The transform and
                // overlay selection return to 0, the base image.
                volumeWillBeSaved = false;
                volumeWillBeReloaded = reload;
                setCurrentTransform(0);
                setCurrentOverlay(0);

                if (success) {
                    updateWindowTitle();
                    isTempImage = false;

                    // Closing completes here only when no ROI save is pending; otherwise the
                    // writeROI call below leads to roiSaved, which then calls cleanUp.
                    if (closeOnSave && !volumeWillBeSaved && !roiManagerWillBeSaved && !isCopy) {
                        if (pb != null) {
                            pb.setIndeterminateMode(false);
                            pb.setValue(pb.getMax());
                        }

                        cleanUp();
                        return;
                    } else if (frame != null) {
                        frame.updateMenu();
                    }

                    // A reload adds loadable formats to the recent files list, removes the overlay
                    // that was saved into this image when one is given, and reloads from the
                    // loaded URI.
                    if (reload) {
                    	if(volume.hasLoadableHeaderType()) {
                        	mango.addToRecentFilesList(getLoadedFile().toURI());
                    	}

                        if (overlayToClear != null) {
                            removeOverlay(overlayManager.getOverlay(overlayToClear));
                        }

                        reloadImage(getLoadedURI(), pb);
                    } else {
                        if (pb != null) {
                            pb.setIndeterminateMode(false);
                            pb.setValue(pb.getMax());
                        }

                        Mango.updateImageBrowser(getLoadedFile());
                    }

                    if (roiManagerWillBeSaved) {
                        writeROI(null);
                    }
                } else {
                    // On failure the error is shown, an application exit is cancelled and the
                    // reload flag is cleared.
                    showErrorDialog("There was a problem saving the image!", "Error");
                    Mango.clearIsExiting();

                    if (pb != null) {
                        pb.setIndeterminateMode(false);
                        pb.setValue(pb.getMax());
                    }

                    volumeWillBeReloaded = false;
                }

                setNavigationDisabled(false);
            }
        };

        SwingUtilities.invokeLater(runner);
    }
	
	@Override
	public void volumeReloaded(boolean success) {
		Runnable runner = new Runnable() {
			public void run() {
				// On success the viewer is reinitialized and takes the display range when valid,
				// else the image range. The bar, the reload flag, the image browser and the load
				// chain are handled on failure too.
				if (success) {
					reinitializeViewer();
					if (volume.getDisplayMax() > volume.getDisplayMin()) {
						screenVol.setScreenMin(volume.getDisplayMin());
						screenVol.setScreenMax(volume.getDisplayMax());
					}
					else {
						screenVol.setScreenMin(volume.getImageMin());
						screenVol.setScreenMax(volume.getImageMax());
					}
					updateTransformMode();
					updateOrigin();
					toolBox.updateCurrentState();
					updateViewer();
				}
				endIndeterminateProgressBar();
				volumeWillBeReloaded = false;
				Mango.updateImageBrowser(getLoadedFile());
				mango.loadNextViewer();
			}
		};
		SwingUtilities.invokeLater(runner);
	}
	
	public void frameCreated() {
		// Runs once the frame exists. The viewer becomes current if not active, tool box items are
		// enabled, a global tool box adopts this range, and the application's load chain
		// continues.
		if (!isActive())
			setAsCurrentViewer();
		toolBox.setEnabledItems(true, true);
		if (toolBox.isGlobal())
			toolBox.updateGlobalState(screenVol.getScreenMin(), screenVol.getScreenMax());
		frame.updateMenu();
		mango.loadNextViewer();
	}

	@Override
	public void volumeRangeChanged(Volume aVolume, Object source) {
		Runnable runner = new Runnable() {
			public void run() {
				// For the base volume, a pending save-as set through setSaveAsAfterRangeUpdate
				// runs first and is then cleared. Otherwise a loaded image resets its screen
				// values, and a new load gets its first range, so initializeViewer finishes it.
				if (aVolume == volume) {
					if (saveAsAfterRangeUpdate != null) {
						saveImageAs(saveAsAfterRangeUpdate.getSaveAsFile(),
								saveAsAfterRangeUpdate.getSelectedTransform(),
								saveAsAfterRangeUpdate.getSelectedOverlay(),
								saveAsAfterRangeUpdate.getOrientation(),
								saveAsAfterRangeUpdate.getSelectedFileImageType(),
								saveAsAfterRangeUpdate.getSelectedFileHeaderType(),
								saveAsAfterRangeUpdate.getOtherFormatName(),
								saveAsAfterRangeUpdate.isApplyDataScales(),
								saveAsAfterRangeUpdate.isNearestNeighbor(),
								saveAsAfterRangeUpdate.isTrilinear(),
								saveAsAfterRangeUpdate.isSinc(),
								saveAsAfterRangeUpdate.isThreshold(),
								saveAsAfterRangeUpdate.isMix(),
								saveAsAfterRangeUpdate.isCompress(),
								saveAsAfterRangeUpdate.isUsingFitPrecision(),
								saveAsAfterRangeUpdate.isMaintainZero(),
								saveAsAfterRangeUpdate.getSelectedImageBounds(),
								saveAsAfterRangeUpdate.getSelectedSizeX(),
								saveAsAfterRangeUpdate.getSelectedSizeY(),
								saveAsAfterRangeUpdate.getSelectedSizeZ(),
								saveAsAfterRangeUpdate.getSelectedSizeT());
						saveAsAfterRangeUpdate = null;
					}
					else if (isImageLoaded()) {
						reinitializeScreenValues();
						updateSurface();
					}
					else
						initializeViewer();
				}
				else {
					// For an overlay: one already loaded is reinitialized; otherwise the source
					// screen volume is set up as a new overlay.
					ScreenVolume sourceScreenVol = (ScreenVolume)source;
					ScreenVolume aScreenVol = overlayManager.getOverlay(aVolume);
					if (aScreenVol != null && aScreenVol.isLoaded())
						reinitializeOverlay(aScreenVol);
					else
						initializeOverlay(sourceScreenVol);
				}

				if (frame != null)
					frame.updateMenu();
			}
		};
		SwingUtilities.invokeLater(runner);
	}

	@Override
	public void volumeLoaded(boolean success) {
		volumeLoaded(success, false);
	}

	public void volumeLoaded(boolean success, boolean sameThread) {
		// With sameThread the handler runs at once; otherwise it is posted to the event thread.
		if (sameThread) {
			doVolumeLoaded(success);
		}
		else {
			Runnable runner = new Runnable() {
				public void run() {
					doVolumeLoaded(success);
				}
			};
			SwingUtilities.invokeLater(runner);
		}
	}

	public void doVolumeLoaded(boolean success) {
		// On success this volume's dimensions, type and orientation become the add-image dialog's
		// defaults. A frame is attached if requested, the load is logged, and any start operation
		// runs: time statistics, or an image operation with the stored settings.
		setImageLoaded(success);
		if (isImageLoaded()) {
			AddImageDialog.setLastViewerParams(volume.getImageDimensions(), volume.getVoxelDimensions(),
					volume.getImageType(), volume.getOrientationString());
			if (addToFrame)
				addToFrame();
			Mango.printToConsole("Image ["+getImageTitle()+"] "+"loaded"+"\n");
			if (startOperation != null) {
				endIndeterminateProgressBar();
				if (startOperation.isTimeOperation())
					doOperationTimeStats();
				else
					doOperationImage(startOperation.getOperation(), startOperation.isCurrentSliceOnly(),
							startOperation.isROI(), startOperation.isROIInside(), startOperation.useDataScale(),
							startOperation.isROISliceOnly(), startOperation.isAllTimepoints(),
							startOperation.getSliceDirection(), startOperation.getVolume());
			}
		}
		else {
			// Failure notifies listeners, clears the viewer, removes it from the application,
			// continues the load chain and drops the application reference.
			notifyAllListenersOfClosing();
			clear();
			mango.removeViewer(this);
			mango.loadNextViewer();
			mango = null;
		}
	}
	
	public boolean isUsingNearestNeighborInterpolation() {
		return mango.isNearestNeighbor();
	}

	public void copyCompleted(boolean success, String message) {
		if (success) {
			// After a successful cut, VOI mode clears all selected ROI data; otherwise only the
			// selected slice in the main direction is cleared. The flag is reset, so a later plain
			// copy leaves the ROI alone.
			if (clearROIAfterCopy) {
				if (toolBox.isVOIMode())
					roiManager.clearROI();
				else {
					int sliceDirection = mainImage.getSliceDirection();
					int xMin = 0;
					int yMin = 0;
					int zMin = 0;
					int xMax = volume.getXDim();
					int yMax = volume.getYDim();
					int zMax = volume.getZDim();
					if (sliceDirection == 0)
						zMin = zMax = roiManager.getSelectedSlice(sliceDirection);
					else if (sliceDirection == 1)
						yMin = yMax = roiManager.getSelectedSlice(sliceDirection);
					else if (sliceDirection == 2)
						xMin = xMax = roiManager.getSelectedSlice(sliceDirection);
					roiManager.clearROI(xMin, xMax, yMin, yMax, zMin, zMax);
				}
				clearROIAfterCopy = false;
			}
		}
		else
			showErrorDialog(message, "ROI Clipboard Error");
		mango.updateMenus();
	}

	public void pasteCompleted(boolean success, String message) {
		// Outside VOI mode the paste is tied to the main slice. The ROI is marked dirty and
		// redrawn even when the paste failed.
		if (!toolBox.isVOIMode())
			roiManager.setSelectedSlice(getMainSliceNumber(), getMainSliceDirection());
		roiManager.setDirty(true);
		updateROISlices();
		paintAllSlices();
		if (!success)
			showErrorDialog(message, "ROI Clipboard Error");
		mango.updateMenus();
	}

	public void cutROI() {
		if (hasSelectedROIs()) {
			// Clearing waits for copyCompleted, which runs once the clipboard copy finishes.
			clearROIAfterCopy = true;
			copyROI();
		}
	}

	public void cutPOI() {
		if (hasSelectedPOIs()) {
			// Unlike the ROI cut, point and line cuts clear their selection right after copying.
			copyPOI();
			doClearPOI();
		}
		repaint();
	}

	public void cutLOI() {
		if (hasSelectedLOIs()) {
			copyLOI();
			doClearLOI();
		}
		repaint();
	}

	@Override
	public void resetAllClipboardsContents() {
		Mango.clipboard.reset();
		Mango.clipboardLOI.reset();
		Mango.clipboardPOI.reset();
	}
	
	public void setClipboardUser() {
		Mango.clipboard.setCurrentUser(this);
	}

	public void copyROI() {
		// The clipboard records the selected colour bits and the geometry of the copy. VOI mode
		// gives the full 3D size, voxel sizes and origin; otherwise the two in-plane axes of the
		// main direction: x,y for 0, x,z for 1, y,z otherwise.
		Mango.clipboard.setCurrentUser(this);
		Mango.clipboard.setCopyMask(roiManager.getSelectedROIs());
		int sliceDirection = getMainSliceDirection();
		if (toolBox.isVOIMode())
			Mango.clipboard.setDimensions(roiManager.getXDim(), roiManager.getYDim(), roiManager.getZDim(), volume
					.getXSize(), volume.getYSize(), volume.getZSize(), getOrigin());
		else if (sliceDirection == 0)
			Mango.clipboard.setDimensions(roiManager.getXDim(), roiManager.getYDim(), volume.getXSize(), volume
					.getYSize());
		else if (sliceDirection == 1)
			Mango.clipboard.setDimensions(roiManager.getXDim(), roiManager.getZDim(), volume.getXSize(), volume
					.getZSize());
		else
			Mango.clipboard.setDimensions(roiManager.getYDim(), roiManager.getZDim(), volume.getYSize(), volume
					.getZSize());
		roiManager.copy();
	}

	public void copyLOI() {
		// Lines from all three planes are copied together, with the VOI flag deciding how the
		// clipboard treats them.
		Mango.clipboardLOI.copy(loiManagerAxial, loiManagerCoronal, loiManagerSagittal, isVOIMode());
	}

	public void copyPOI() {
		// Points are copied with the slice count, the voxel sizes, a 2D flag outside VOI mode, and
		// the main slice direction and number.
		Mango.clipboardPOI.copy(poiManager, volume.getZDim(), volume.getXSize(), volume.getYSize(), volume.getZSize(), 
				!isVOIMode(), getMainSliceDirection(), getMainSliceNumber());
	}

	public int getMainSliceX() {
		return mainImage.getXdim();
	}

	public int getMainSliceY() {
		return mainImage.getYdim();
	}

	public void pasteROI(byte pasteMask) {
		Mango.clipboard.setCurrentUser(this);
		// A missing ROI buffer is made first; if it still does not exist, nothing is pasted.
		// Existing selections are cleared, and every colour bit in the mask gets an ROI set up
		// before the paste.
		if (roiBuffer == null)
			makeROIFileBuffer();
		if (roiBuffer != null) {
			roiManager.deselectAll();
			// Tests colour bit ctr of the mask, so a mask of 8 sets up colour 3 only.
			for (int ctr = 0; ctr < 8; ctr++)
				if ((pasteMask & (1 << ctr)) != 0) {
					if (!roiManager.hasROI(ctr))
						roiManager.initROI(ctr);
				}
			roiManager.paste();
		}
	}

	public void pastePOI() {
		// Existing points are deselected before the clipboard points are added.
		poiManager.deselectAll();
		Mango.clipboardPOI.paste(poiManager);
		paintAllSlices();
	}

	public void pasteLOI() {
		// Lines go into all three plane managers and are deselected afterwards.
		Mango.clipboardLOI.paste(loiManagerAxial, loiManagerCoronal, loiManagerSagittal);
		deselectAllLOIs();
		paintAllSlices();
	}

	public boolean isUpdatingPolyline() {
		return mainImage.isUpdatingPolyline();
	}

	public void setShowPreview(boolean bool) {
		axialImage.setShowPreview(bool);
		coronalImage.setShowPreview(bool);
		sagittalImage.setShowPreview(bool);
	}

	public void setPreviewPosition(int startX, int sizeX, int startY, int sizeY, int startZ, int sizeZ, double sliceSizeX,
			double sliceSizeY, double sliceSizeZ) {
		
		double xSize = volume.getXSize();
		double ySize = volume.getYSize();
		double zSize = volume.getZSize();
		// Voxel starts and ends are scaled from slice units by slice size over voxel size and
		// rounded. startX 10 and sizeX 5, with slice size 2 and voxel size 1, give x from 20 to
		// 30. Each plane then gets its two in-plane ranges.
		int xStart = (int)Math.round((double)startX * sliceSizeX / xSize);
		int yStart = (int)Math.round((double)startY * sliceSizeY / ySize);
		int zStart = (int)Math.round((double)startZ * sliceSizeZ / zSize);
		int xEnd = xStart + (int)Math.round((double)sizeX * sliceSizeX / xSize);
		int yEnd = yStart + (int)Math.round((double)sizeY * sliceSizeY / ySize);
		int zEnd = zStart + (int)Math.round((double)sizeZ * sliceSizeZ / zSize);
		
		axialImage.setPreviewPosition(xStart, xEnd, yStart, yEnd, sliceSizeX);
		coronalImage.setPreviewPosition(xStart, xEnd, zStart, zEnd, sliceSizeZ);
		sagittalImage.setPreviewPosition(yStart, yEnd, zStart, zEnd, sliceSizeY);
	}
	
	public boolean saveImageAs(final File file, final int transformIndex, final int overlayIndex,
			final String orientation, final ImageType itNew, final int headerType, final String otherFormatName,
			final boolean applyDataScales, final boolean nearestNeighbor, final boolean trilinear, final boolean sync, 
			final boolean threshold, final boolean mix, final boolean compress, final boolean fitPrecision, final boolean maintainZero,
			final ImageBounds ib, final double resliceX, final double resliceY, final double resliceZ, final double resliceT) {
		try {
			// Marks the image save pending, and the ROI save too when there is unsaved ROI data
			// with a known file; volumeSaved and roiSaved clear these flags.
			imageSaved = false;
			setNavigationDisabled(true);
			volumeWillBeSaved = true;
			roiManagerWillBeSaved = roiCanBeSaved(false);
			// Any bound other than the full volume means the saved image has new dimensions. The
			// ROI is then not saved with it, and an existing surface render and the slice textures
			// are discarded.
			boolean dimsChanged = ib.getMinX() != 0 || ib.getMinY() != 0 || ib.getMinZ() != 0 ||
					ib.getMaxX() != volume.getXDim() - 1 || ib.getMaxY() != volume.getYDim() - 1 || ib.getMaxZ() != volume.getZDim() - 1;
			if (dimsChanged) {
				roiManagerWillBeSaved = false;
				if (surfaceRender != null) {
					axialImage.clearTextureData();
					coronalImage.clearTextureData();
					sagittalImage.clearTextureData();
					surfaceRender.clear();
					surfaceRender = null;
				}
			}
			// overwrite is true when saving onto the loaded file itself.
			boolean overwrite = file.equals(getLoadedFile());
			boolean mmMode = false;
			Volume overlay = null;
			int overlayTransform = -1;
			// overlayIndex is a code: 0 means no overlay, n means overlay n-1. An overlay in MM
			// mode also passes its transform index, otherwise -1.
			if (overlayIndex > 0) {
				ScreenVolume overlayScreenVol = overlayManager.getOverlay(overlayIndex - 1);
				mmMode = overlayScreenVol.isMMmode();
				if (mmMode)
					overlayTransform = overlayScreenVol.getMMmodeTransformIndex();
				overlay = overlayScreenVol.getVolume();
			}

			double overlayThreshold = 0;
			if (overlay != null) {
				// The threshold is the absolute screen minimum of the overlay, so -2.0 gives 2.0.
				overlayThreshold = Math.abs(overlayManager.getOverlay(overlay).getScreenMin());
			}
			
			// The loaded URI switches to the new file before writing, so the callbacks and later
			// saves refer to it.
			setLoadedURI(file.toURI());
			volume.setDisplayValues(screenVol.getScreenMax(), screenVol.getScreenMin());
			volume.setCompression(compress);
			volume.writeFilesAs(file, itNew, transformIndex, orientation, screenVol.originImage, overwrite, headerType,
					otherFormatName, applyDataScales, isWorldMode(), overlay, mmMode, overlayTransform,
					nearestNeighbor, trilinear, sync, threshold, overlayThreshold, mix, fitPrecision, maintainZero, ib, resliceX, resliceY, resliceZ, resliceT, false);
			imageSaved = true;
		}
		catch (FileNotFoundException ex) {
			System.err.println("Problem saving image!");
			System.err.println("saveImageAs(): " + ex.getMessage());
			showErrorDialog("Problem saving image file!\nCheck write permissions!", "Image Save Failed");
			// Failures report through volumeSaved(false), so the pending flags and any application
			// exit are reset.
			volumeSaved(false, false, null, null, false);
		}
		catch (Exception ex) {
			System.err.println("Problem saving image!");
			System.err.println("saveImageAs(): " + ex.getMessage());
			showErrorDialog("Problem saving image file!\n" + ex.getMessage(), "Image Save Failed");
			volumeSaved(false, false, null, null, false);
		}
		if (frame != null)
			frame.updateMenu();
		// True once the write above has returned without an error.
		return imageSaved;
	}

	public boolean saveImage() {
		try {
			imageSaved = false;
			// The same tests as volumeCanBeSaved, without the temporary-image check.
			volumeWillBeSaved = volume.isDirty() && volume.isWritable(getLoadedFile()) && !volume.isASCII()
					&& !volume.cannotBeOverwritten()
					|| volume.hasDirtyHeader() && !volume.hasDirtyImage() && volume.isWritable(getLoadedFile());
			roiManagerWillBeSaved = roiCanBeSaved(false);
			volume.setDisplayValues(screenVol.getScreenMax(), screenVol.getScreenMin());
			// An image save writes the volume first, and volumeSaved then writes the ROI if it is
			// still pending. Only when no image save is needed is the ROI written directly.
			if (volumeWillBeSaved)
				volume.writeFiles(getLoadedFile());
			else if (roiManagerWillBeSaved)
				writeROI(null);
			// True when either save started without an exception; false when nothing needed
			// saving.
			imageSaved = volumeWillBeSaved || roiManagerWillBeSaved;
		}
		catch (FileNotFoundException ex) {
			System.err.println("Problem saving image!");
			System.err.println("saveImage(): " + ex.getMessage());
			showErrorDialog("Problem saving image file!\nCheck write permissions!", "Image Save Failed");
			volumeSaved(false, false, null, null, false);
		}
		catch (Exception ex) {
			System.err.println("Problem saving image!");
			System.err.println("saveImage(): " + ex.getMessage());
			showErrorDialog("Problem saving image file!", "Image Save Failed");
			volumeSaved(false, false, null, null, false);
		}
		if (frame != null)
			frame.updateMenu();
			
		return imageSaved;
	}

	public void revertToSaved(final boolean loadNext) {
		Thread workThread = new Thread(new Runnable() {
			public void run() {
				// The flag is set on the worker thread before the revert and read later in
				// volumeRevertedToSaved.
				loadNextAfterRevert = loadNext;
				try {
					setNavigationDisabled(true);
					revertingToSaved = true;
					startIndeterminateProgressBar();
					// The forced menu update runs before and after the revert call, while
					// canUpdateMenu reports false as long as revertingToSaved is set.
					if (frame != null)
						frame.updateMenu(true);
					volume.revertToSaved(getLoadedFile());
				}
				catch (Exception ex) {
					System.err.println("Problem reverting to saved!");
					System.err.println("revertToSaved(): " + ex.getMessage());
					endIndeterminateProgressBar();
					showErrorDialog("Problem reverting to saved!", "Image Load Failed");
					volumeRevertedToSaved(false);
				}
				if (frame != null)
					frame.updateMenu(true);
			}
		});
		workThread.start();
	}
	
	public void editNotes() {		
		String currentNotes = "";

		// The notes come from the volume's description for the current slice, empty when there is
		// none, and are trimmed.
		String temp = volume.getImageDescription(getSliceNumberInSliceDirection());
		if (temp != null)
			currentNotes += temp;
					
		currentNotes = currentNotes.trim();
		
		JTextArea text = new JTextArea(4, 40);
		text.setText(currentNotes);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		
		JScrollPane scroller = new JScrollPane(text);
		
		JPanel textPanel = new JPanel(new BorderLayout());
		textPanel.add(scroller, BorderLayout.CENTER);
		
		JOptionPaneFocusable jopf = new JOptionPaneFocusable(getViewerFrame(), textPanel, "Edit Notes", -1);
	    int selection = jopf.show();

		// Only a dialog result of 0 saves the text; failures are printed.
		if (selection == 0) {
			try {
				volume.setImageDescription(text.getText());
				updateViewer();
				frame.updateMenu();
			}
			catch (Exception ex) {
				System.err.println("editNotes(): " + ex.getMessage());
			}
		}
	}

    public void editPixel() {
	// Reads the raw value at the current index coordinate and timepoint and offers it as the
	// dialog's default text. Cancel returns null and changes nothing. Text that is not a number
	// makes parseDouble throw, and that is only printed.
	Coordinate currentCoor = getCurrentCoordinate(screenVol, null, null, false, true);

	int tVal = volume.getCurrentTimepoint();
	
	double currentVal = volume.getRawVoxelValueAtIndex(currentCoor.xInt, currentCoor.yInt, currentCoor.zInt, tVal);
	double newVal = currentVal;
	String answer = (String) JOptionPane.showInputDialog(this, // parent component
							     "Value of voxel = ",  // message
							     "Edit Voxel", // title
							     JOptionPane.PLAIN_MESSAGE, // message type
							     null, // use default icon
							     null, // selection values
							     "" + currentVal); //initial selection value
	if (answer != null) {
	    try {
			newVal = Double.parseDouble(answer);
			// After the write, the image is marked dirty and listeners are notified before the
			// view and the menu refresh.
			volume.putVoxelValueAtIndex(currentCoor.xInt, currentCoor.yInt, currentCoor.zInt, tVal, newVal);
			volume.setImageAsDirty();
			volume.notifyAllListeners();
			updateViewer();
			frame.updateMenu();
	    }
	    catch (Exception ex) {
			System.err.println ("editPixel(): "+ex.getMessage());
	    }
	}
    }	

    @Override
    public void editOrigin() {
	super.editOrigin();
	if (frame!=null)
	    frame.updateMenu();
    }

    @Override
    public void reloadImage(final URI file, ProgressBar pb){
	try {
	    // The volume reloads from the given URI, is registered with this viewer again, and the
	    // screen volume takes the new URI. Messages containing "memory" or "storage" bring the
	    // out-of-memory message, others a generic error, and both report volumeReloaded(false).
	    if (pb!=null) pb.setIndeterminateMode(true);
	    
	    setLoadedURI(file);
	    
	    volume.preload();
	    
	    volume.reload(getLoadedURI());
	    
	    volume.setUser(this);
	    volume.setImageStatsUser(this);
	    volume.setProgressBarListener(toolBox);
	    
	    if (pb!=null) {
		pb.setIndeterminateMode(false);
		pb.setValue(pb.getMax());
	    }
	    
	    volumeWillBeReloaded = false;
	    
	    screenVol.setURI(file);
	    
	}
	catch (java.lang.Exception ex) {
	    System.err.println ("Problem loading image!");
	    System.err.println ("reloadImage(): "+ex.getMessage());
	    
	    if (pb!=null) {
		pb.setIndeterminateMode(false);
		pb.setValue(pb.getMax());
	    }
	    
	    if (ex.getMessage()==null)
		showErrorDialog("Problem loading image file!",
				"Image Load Failed");
	    else if (ex.getMessage().toLowerCase().indexOf("memory")!=-1 ||
		     ex.getMessage().toLowerCase().indexOf("storage")!=-1)
		mango.showOutOfMemoryMessage();
	    else
		showErrorDialog("Problem loading image file!",
				"Image Load Failed");
	    
	    volumeReloaded(false);
	}
	catch (OutOfMemoryError memErr) {
	    System.err.println ("reloadImage(): Out of memory!");

	    if (pb!=null) {
		pb.setIndeterminateMode(false);
		pb.setValue(pb.getMax());
	    }
	    
	    mango.showOutOfMemoryMessage();
	    volumeReloaded(false);
	}
    }

    protected void setCurrentOverlay(int index) {
	// Code 0 selects the base screen volume and n selects overlay n-1; the overlay button is
	// updated before screenVol changes.
	toolBoxState.overlay = index;

	toolBox.updateOverlayButton();

	if (toolBoxState.overlay > 0) {
	    toolBoxState.screenVol = overlayManager.getOverlay(toolBoxState.overlay - 1);
	}
	else {
	    toolBoxState.screenVol = screenVol;
	}
    }

    public int getMMmodeTransformIndex() {
	return toolBoxState.screenVol.getMMmodeTransformIndex();
    }

    /** Loads an overlay volume into the viewer.
     * @param file the image file (URI)
     */

    public void loadOverlay(URI file){
	try {
		// The LUT name is taken from the overlay manager before the volume is read.
		String lutName = overlayManager.getNextLUTType();

		Volume overlayVolume = new Volume(file);
		overlayVolume.setUser(this);
		overlayVolume.setImageStatsUser(this);
		overlayVolume.addListener(this);

		ScreenVolume overlay = new ScreenVolume(overlayVolume, file, lutName, false, mango);

		// if dimensions of overlay differ from those of underlay, automatically enable MM mode
		if (!volume.getImageDimensions().equals(overlayVolume.getImageDimensions()) 
			|| !volume.getVoxelDimensions().equals(overlayVolume.getVoxelDimensions())) {
		    overlay.setMMmode(true);
		}

		overlayVolume.setProgressBarListener(toolBox);
		
		// The non-explicit form, so the range comes from existing overlays or from the volume.
		initializeOverlay(overlay);

	}
	catch (java.io.FileNotFoundException ex) {
	    showErrorDialog("Overlay image file could not be found!\n\n"
						+"Path: "+Utilities.getParent(file)+"  \nFile: "+Utilities.getName(file)+"  ", 
						"Overlay Load Failed");
	}
	catch (Exception ex) {
	    System.err.println ("Problem loading image!");
	    System.err.println ("loadOverlay(): "+ex.getMessage());

	    if (ex.getMessage()==null)
		showErrorDialog("Problem loading image file!",
				"Image Load Failed");
	    else if (ex.getMessage().toLowerCase().indexOf("memory")!=-1 ||
		     ex.getMessage().toLowerCase().indexOf("storage")!=-1)
		mango.showOutOfMemoryMessage();
	    else
		showErrorDialog("Problem loading image file!",
				"Image Load Failed");
	}
	catch (OutOfMemoryError memErr) {
	    System.err.println ("loadOverlay(): Out of memory!");

	    mango.showOutOfMemoryMessage();
	}
    }

    public void loadOverlay(URI file, String lutName, double min, double max){
	try {
		// This form reads the files after setting the user and forces the given LUT and min and
		// max through the explicit initializeOverlay.
		Volume overlayVolume = new Volume();
		overlayVolume.setUser(this);
		overlayVolume.readFiles(file);
		overlayVolume.setImageStatsUser(this);
		overlayVolume.addListener(this);

		ScreenVolume overlay = new ScreenVolume(overlayVolume, file, lutName, false, mango);

		// if dimensions of overlay differ from those of underlay, automatically enable MM mode
		if (!volume.getImageDimensions().equals(overlayVolume.getImageDimensions()) 
			|| !volume.getVoxelDimensions().equals(overlayVolume.getVoxelDimensions())) {
		    overlay.setMMmode(true);
		}

		overlayVolume.setProgressBarListener(toolBox);

		// force loading of overlay using given values
		initializeOverlay(overlay, true, min, max);
	}
	catch (java.io.FileNotFoundException ex) {
	    showErrorDialog("Overlay image file could not be found!\n\n"
						+"Path: "+Utilities.getParent(file)+"  \nFile: "+Utilities.getName(file)+"  ", 
						"Overlay Load Failed");
	}
	catch (Exception ex) {
	    System.err.println ("Problem loading image!");
		System.err.println ("loadOverlay(): "+ex.getMessage());

	    if (ex.getMessage()==null)
		showErrorDialog("Problem loading image file!",
				"Image Load Failed");
	    else if (ex.getMessage().toLowerCase().indexOf("memory")!=-1 ||
		     ex.getMessage().toLowerCase().indexOf("storage")!=-1)
		mango.showOutOfMemoryMessage();
	    else
		showErrorDialog("Problem loading image file!",
				"Image Load Failed");
	}
	catch (OutOfMemoryError memErr) {
	    System.err.println ("loadOverlay(): Out of memory!");

	    mango.showOutOfMemoryMessage();
	}
    }
    
    public void loadOverlay(final URI file, final String lutName, final boolean isParametric, final boolean isPublic){
    	
    	// The worker reads the overlay, sets whether it is public, and hands it to the shared
    	// loadOverlay with no viewer to close and no transform. The menu refreshes after success
    	// or failure.
    	final OrthogonalViewer _this = this;
    	
    	Thread workThread = new Thread (new Runnable() {
    	    public void run () {
    		try {
    		    
    		    setNavigationDisabled (true);    		    
    		    startIndeterminateProgressBar ();

    		    Volume overlayVolume = new Volume();
    		    overlayVolume.setUser(_this);
    		    overlayVolume.readFiles(file);
    		    overlayVolume.setImageStatsUser(_this);
    		    overlayVolume.setPublic(isPublic);
    		    
    		    loadOverlay (overlayVolume, file, lutName, null, isWorldMode(), -1, isParametric);
    		    
    		    endIndeterminateProgressBar ();

    		    setNavigationDisabled (false);    		    
    		}
    		catch (java.lang.Exception ex) {
    		    System.err.println ("Problem loading image!");
    	    	    System.err.println ("loadOverlay(): "+ex.getMessage());
    		    
    		    endIndeterminateProgressBar ();

    		    if (ex.getMessage()==null)
    			showErrorDialog("Problem loading image file!",
    					"Image Load Failed");
    		    else if (ex.getMessage().toLowerCase().indexOf("memory")!=-1 ||
    			     ex.getMessage().toLowerCase().indexOf("storage")!=-1)
    		    	mango.showOutOfMemoryMessage();
    		    else
    			showErrorDialog("Problem loading image file!",
    					"Image Load Failed");
    		    
    		    setNavigationDisabled (false);
    		}
    		catch (OutOfMemoryError memErr) {
    		    System.err.println ("loadOverlay(): Out of memory!");

    		    endIndeterminateProgressBar ();
    		    
    		    mango.showOutOfMemoryMessage();
    		    
    		    setNavigationDisabled (false);
    		}
		    if (frame != null) {
		    	frame.updateMenu();
		    }
    	    }
    	});
    	
    	workThread.start ();
    	
    }
    
    public void loadOverlay (Volume overlayVolume, URI file, String lutName, OrthogonalViewer aViewer, boolean overlayIsWorldMode, int transformIndex, boolean isParametric) {

	overlayVolume.addListener(this);
	
	overlayVolume.setProgressBarListener(toolBox);
	
	// A parametric overlay becomes two screen volumes over one volume: a negative one with a
	// blue-green LUT and a positive one with a red-yellow LUT. initializeOverlay then starts them
	// at -2.0 and 2.0.
	if (isParametric) {
		lutName = "Blue-to-Green";
	}
	
	ScreenVolume overlay = new ScreenVolume(overlayVolume, file, lutName, false, mango);

	if (isParametric) {
		overlay.setNegativeState(true);
		overlay.setParametricState(true);
	}

	if (overlayIsWorldMode) {
	    // transformIndex is 1-based: the screen volume keeps it as given, while the volume selects
	    // transformIndex-1, and -1 means no transform. World mode uses world transforms; index
	    // mode also sets the MM-mode transform.
	    if (transformIndex!=-1) {
		overlay.indexTransform = transformIndex;
		
		overlayVolume.setCurrentWorldTransform (transformIndex-1);
		overlayVolume.getWorldTransform(transformIndex-1).addUser(overlay);
	    }
	}
	else {
	    if (transformIndex!=-1) {
		overlay.indexTransform = transformIndex;
		
		overlayVolume.setCurrentIndexTransform (transformIndex-1);
		overlay.setMMmodeTransformIndex (transformIndex-1);
		overlayVolume.getIndexTransform(transformIndex-1).addUser(overlay);
	    }
	}

	// if dimensions of overlay differ from those of underlay, automatically enable MM mode
	if (!volume.getImageDimensions().equals(overlayVolume.getImageDimensions()) 
	    || !volume.getVoxelDimensions().equals(overlayVolume.getVoxelDimensions())) {
	    overlay.setMMmode(true);
	}   

	// A non-null viewer is closed by initializeOverlay once the overlay is in place.
	overlay.setViewerToClose(aViewer);


	double gMin = overlayVolume.getImageMin();
	double gMax = overlayVolume.getImageMax();
	double dMin = overlayVolume.getDisplayMin();
	double dMax = overlayVolume.getDisplayMax();

	// Same range test as initializeOverlay: an empty, full-range or zero-spanning display range
	// first gets a fast min and max scan.
	if (dMax <= dMin || (dMin == gMin && dMax == gMax) || (dMin < 0.0 && dMax > 0.0)) {
	    overlayVolume.findMaxMinFast();
		initializeOverlay(overlay);
	}
	else {
		 initializeOverlay(overlay);
	}
	
	ScreenVolume[] addedVols = new ScreenVolume[2];
	
	addedVols[0] = overlay;
	
	if (isParametric) {
		
		//	we need 2 screen volumes if we are loading a parametric volume so that it can be displayed for both positive and negative numbers
		lutName = "Red-to-Yellow";
		
		overlay = new ScreenVolume(overlayVolume, file, lutName, false, mango);
		
		overlay.setParametricState(true);
		
		if (overlayIsWorldMode) {
		    if (transformIndex!=-1) {
			overlay.indexTransform = transformIndex;
			
			overlayVolume.setCurrentWorldTransform (transformIndex-1);
			overlayVolume.getWorldTransform(transformIndex-1).addUser(overlay);
		    }
		}
		else {
		    if (transformIndex!=-1) {
			overlay.indexTransform = transformIndex;
			
			overlayVolume.setCurrentIndexTransform (transformIndex-1);
			overlay.setMMmodeTransformIndex (transformIndex-1);
			overlayVolume.getIndexTransform(transformIndex-1).addUser(overlay);
		    }
		}	

		// if dimensions of overlay differ from those of underlay, automatically enable MM mode
		if (!volume.getImageDimensions().equals(overlayVolume.getImageDimensions()) 
		    || !volume.getVoxelDimensions().equals(overlayVolume.getVoxelDimensions())) {
		    overlay.setMMmode(true);
		}   
		
		initializeOverlay(overlay);
		
		addedVols[1] = overlay;
	}
	
	// The surface gets both screen volumes, or one and a null slot when the overlay is not
	// parametric.
	addOverlaysToSurface (addedVols);
	
    }

    private void showTimeseriesSelectionDialog(final Volume vol, final int numTimepoints) {
    	
    	// The dialog's parent is the current viewer frame when more than one viewer is open,
    	// otherwise the tool box.
    	TimepointSelectionPanel dialog = new TimepointSelectionPanel(numTimepoints);
    	
		Frame parent = null;

		if (Mango.getNumMangoViewers() > 1)
			parent = mango.getCurrentViewerFrame();
	        else
	        	parent = mango.getToolBox();

		JOptionPaneFocusable jopf = new JOptionPaneFocusable(parent, dialog, "Timepoint Selection", 
					JOptionPane.DEFAULT_OPTION, null, 2, new String[]{"OK"}, "OK");
	
		jopf.show(true);
		
		// A single choice loads one timepoint unless it is -1.
		if (dialog.isSingleSelection()) {

			int timepointToLoad = dialog.getSingleTimepoint();
			
			if (timepointToLoad != -1) {
				volume.setTimeseriesToSingleVolume(timepointToLoad, numTimepoints);
			}
		}
		else if (dialog.isMultipleSelection()) {
			
			int minTimepoint = dialog.getTimepointMin();
			int maxTimepoint = dialog.getTimepointMax();
			
			// A range loads only when it is narrower than the whole series: min 3 and max 7 of 10
			// gives 5 and loads 3..7, while 0..9 of 10 keeps the series whole.
			int rangeTimepoints = maxTimepoint - minTimepoint + 1;
			
			if (rangeTimepoints < numTimepoints) {
				volume.setTimeseriesToMultipleVolumes(minTimepoint, maxTimepoint, numTimepoints);
			}
		}
    }
    
    public void loadImage(final File file) {
    	
    	final OrthogonalViewer _this = this;

    	Thread workThread = new Thread(new Runnable() {
	    public void run() {
		try {
		    
		    startIndeterminateProgressBar ();

		    // The ROI file name is built from the chosen file before the header is read.
		    setLoadedURI(file.toURI());
		    
		    //set up the roi .gzip file
			makeROIGZIPFile();

		    volume =  new Volume();
		    volume.setUser(_this);
		    volume.addListener(_this);

		    // The header may point at another file, which then becomes the loaded URI.
		    URI readFile = volume.readHeader(getLoadedURI());
		    setLoadedURI(readFile);
		    
		    int numTimepoints = volume.getNumTimepoints();

		    // Only for multi-timepoint series with header type 3 or 1 is the user asked which
		    // timepoints to load, before any image data is read.
		    if (numTimepoints > 1) {
			
			if (volume.getHeaderType() == 3 || volume.getHeaderType() == 1) {
			    showTimeseriesSelectionDialog(volume, numTimepoints);
			}
		    }

		    volume.doReadFiles(readFile);

		    volume.setImageStatsUser(_this);
		    volume.setProgressBarListener(toolBox);

		    setOrientationCertainty(volume.getOrientationCertainty());
		    
		    // The base screen volume starts with the Grayscale LUT.
		    screenVol =  new ScreenVolume(volume, getLoadedURI(), "Grayscale", true, mango);
		    
		    setLongestDim();

		    // A volume still loading in the background initializes now. Otherwise an empty range
		    // (max not above min) is computed first, and volumeRangeChanged calls initializeViewer
		    // when it is done.
		    if (!volume.isBackgroundLoading() && 
			!(volume.getImageMax()>volume.getImageMin())) {
			volume.findMaxMin(screenVol);
		    }
		    else {
		    	initializeViewer();
		    }
		}
		catch (InvalidHeaderException ex) {
			// Each failure ends the bar, shows a dialog that fits its kind, and reports
			// volumeLoaded(false), which removes the viewer.
			System.err.println ("Problem loading image!");
			System.err.println ("loadImage(): "+ex.getMessage());
			ex.printStackTrace ();

			endIndeterminateProgressBar ();
			   
			showErrorDialog("Problem loading image file!\n"+ex.getMessage(),
					"Image Load Failed");
			   
			volumeLoaded(false);
		}
		catch (java.io.FileNotFoundException ex) {
		    System.err.println ("Problem loading image!");
		    System.err.println ("loadImage(): "+ex.getMessage());
			ex.printStackTrace ();

		    endIndeterminateProgressBar ();
		    
		    showErrorDialog("Problem loading image file!\nCheck permissions!",
				    "Image Load Failed");
		    
		    volumeLoaded(false);
		}
		catch (java.lang.Exception ex) {
		    System.err.println ("Problem loading image!");
		    System.err.println ("loadImage(): "+ex.getMessage());
			ex.printStackTrace ();

		    endIndeterminateProgressBar ();

		    if (ex.getMessage()==null)
			showErrorDialog("Problem loading image file!",
					"Image Load Failed");
		    else if (ex.getMessage().toLowerCase().indexOf("memory")!=-1 ||
			     ex.getMessage().toLowerCase().indexOf("storage")!=-1)
		    	mango.showOutOfMemoryMessage();
		    else
			showErrorDialog("Problem loading image file!",
					"Image Load Failed");
		    
		    volumeLoaded(false);
		}
		catch (OutOfMemoryError memErr) {
		    System.err.println ("loadImage(): Out of memory!");

		    endIndeterminateProgressBar ();
		    
		    mango.showOutOfMemoryMessage();
		    
		    volumeLoaded(false);
		}
	    }
	});
    	
    	workThread.start ();

    }
    
    @Override
	public void loadImage(final URI file, final boolean isPublic) {

	final OrthogonalViewer _this = this;

	Thread workThread = new Thread(new Runnable() {
	    public void run() {
		try {

		    startIndeterminateProgressBar ();

		    setLoadedURI(file);

		    //set up the roi .gzip file
			makeROIGZIPFile();
		    
		    volume =  new Volume();
		    volume.setUser(_this);
		    volume.addListener(_this);

		    volume.readFiles(file);

		    volume.setImageStatsUser(_this);
		    volume.setProgressBarListener(toolBox);
		    volume.setPublic(isPublic);

		    setOrientationCertainty(volume.getOrientationCertainty());

		    screenVol =  new ScreenVolume(volume, getLoadedURI(), 
						  "Grayscale", true, mango);
		    setLongestDim();
		    
		    // Without background handling, a valid range initializes at once, and an empty one is
		    // computed first with initializeViewer following from volumeRangeChanged.
		    if (volume.getImageMax()>volume.getImageMin())
		    	initializeViewer();
		    else
		    	volume.findMaxMin(screenVol);

		}
		catch (InvalidHeaderException ex) {
			System.err.println ("Problem loading image!");
			System.err.println ("loadImage(): "+ex.getMessage());

			endIndeterminateProgressBar ();

			showErrorDialog("Problem loading image file!\n"+ex.getMessage(),
					"Image Load Failed");

			volumeLoaded(false);
		}
		catch (java.io.FileNotFoundException ex) {
		    System.err.println ("Problem loading image!");
		    System.err.println ("loadImage(): "+ex.getMessage());

		    endIndeterminateProgressBar ();

		    showErrorDialog("Problem loading image file!\nCheck permissions!",
				    "Image Load Failed");

		    volumeLoaded(false);
		}
		catch (java.lang.Exception ex) {
		    System.err.println ("Problem loading image!");
		    System.err.println ("loadImage(): "+ex.getMessage());

		    endIndeterminateProgressBar ();

		    if (ex.getMessage()==null)
			showErrorDialog("Problem loading image file!",
					"Image Load Failed");
		    else if (ex.getMessage().toLowerCase().indexOf("memory")!=-1 ||
			     ex.getMessage().toLowerCase().indexOf("storage")!=-1)
		    	mango.showOutOfMemoryMessage();
		    else
			showErrorDialog("Problem loading image file!",
					"Image Load Failed");

		    volumeLoaded(false);
		}
		catch (OutOfMemoryError memErr) {
		    System.err.println ("loadImage(): Out of memory!");

		    endIndeterminateProgressBar ();

		    mango.showOutOfMemoryMessage();

		    volumeLoaded(false);
		}
	    }
	});

	workThread.start ();
    }

	//**********Starting a New Scan**********

	public void loadImage(final Header header, final File file) {
		final OrthogonalViewer viewer = this;
		Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					startIndeterminateProgressBar();
					setLoadedURI(file.toURI());
					makeROIGZIPFile();
					
			         // The volume is built straight from the given header and file.
			         volume = new Volume(header, file, viewer);
			         volume.addListener(viewer);
					volume.setImageStatsUser(viewer);
					volume.setProgressBarListener(toolBox);
					
					setOrientationCertainty(volume.getOrientationCertainty());
					screenVol = new ScreenVolume(volume, getLoadedURI(), "Grayscale", true, mango);
					setLongestDim();
		
					if (volume.getImageMax() > volume.getImageMin()) {
						initializeViewer();
					} else {
						volume.findMaxMin(screenVol);
					}
				} catch (Exception ex) {
					System.err.println("Problem loading image!");
					System.err.println("loadImage(): " + ex.getMessage());
					endIndeterminateProgressBar();
					
					if (ex.getMessage() == null) {
						showErrorDialog("Problem loading image file!", "Image Load Failed");
					} else if ((ex.getMessage().toLowerCase().indexOf("memory") != -1) || (ex.getMessage().toLowerCase().indexOf("storage") != -1)) {
						mango.showOutOfMemoryMessage();
					} else {
						showErrorDialog("Problem loading image file!", "Image Load Failed");
					}
					
					volumeLoaded(false);
				} catch (OutOfMemoryError memErr) {
					System.err.println("loadImage(): Out of memory!");
					endIndeterminateProgressBar();
					mango.showOutOfMemoryMessage();
					volumeLoaded(false);
				}
			}
		});
		
		workThread.start();
	}
	
	/**
	 * Load the image in the same thread as the calling thread.
	 */
	public void loadImageSameThread(Header header, File file, ByteBuffer[] buffers) {
		final OrthogonalViewer viewer = this;
		try {
			startIndeterminateProgressBar();
			setLoadedURI(file.toURI());
			makeROIGZIPFile();
			// Marked temporary after the ROI file name is made, so volumeCanBeSaved leaves this
			// image out.
			isTempImage = true;
			
	        volume = new Volume(header, file, viewer, buffers);
	        volume.addListener(viewer);
			volume.setImageStatsUser(viewer);
			volume.setProgressBarListener(toolBox);
			
			setOrientationCertainty(volume.getOrientationCertainty());
			screenVol = new ScreenVolume(volume, getLoadedURI(), "Grayscale", true, mango);
			setLongestDim();

			// Initialization runs with sameThread true, so doVolumeLoaded finishes before this
			// method returns.
			initializeViewer(true);
		} catch (Exception ex) {
			System.err.println("Problem loading image!");
			System.err.println("loadImage(): " + ex.getMessage());
			endIndeterminateProgressBar();
			
			if (ex.getMessage() == null) {
				showErrorDialog("Problem loading image file!", "Image Load Failed");
			} else if ((ex.getMessage().toLowerCase().indexOf("memory") != -1) || (ex.getMessage().toLowerCase().indexOf("storage") != -1)) {
				mango.showOutOfMemoryMessage();
			} else {
				showErrorDialog("Problem loading image file!", "Image Load Failed");
			}
			
			volumeLoaded(false);
		} catch (OutOfMemoryError memErr) {
			System.err.println("loadImage(): Out of memory!");
			endIndeterminateProgressBar();
			mango.showOutOfMemoryMessage();
			volumeLoaded(false);
		}
	}
	
	public void loadImage(final Header header, final File file, final Volume copyVol, final ImageBounds copyBounds) {
		final OrthogonalViewer viewer = this;
		Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					startIndeterminateProgressBar();
					ByteBuffer buffers[] = null;
					// With a source volume and bounds, that region is copied into a new buffer.
					// Otherwise blank buffers sized at four bytes per voxel are made for the
					// header's timepoints.
					if ((copyVol != null) && (copyBounds != null)) {
						ByteBuffer newBuffer = copyVol.copyImage(file, copyBounds);
						if (newBuffer != null) {
							buffers = new ByteBuffer[] {newBuffer};
						}
					}
					if (buffers == null) {
						buffers = Image.makeBuffers(header.getImageDimensions().getNumVoxelsVolume() * 4, header.getImageDimensions().getTimepoints());
					}
					setLoadedURI(file.toURI());
					makeROIGZIPFile();
					isTempImage = true;
					
			        volume = new Volume(header, file, viewer, buffers);
			        volume.addListener(viewer);
					volume.setImageStatsUser(viewer);
					volume.setProgressBarListener(toolBox);
					
					setOrientationCertainty(volume.getOrientationCertainty());
					screenVol = new ScreenVolume(volume, getLoadedURI(), "Grayscale", true, mango);
					
					setLongestDim();
		
					if (volume.getImageMax() > volume.getImageMin()) {
						initializeViewer();
					} else {
						volume.findMaxMin(screenVol);
					}
				} catch (Exception ex) {
					System.err.println("Problem loading image!");
					System.err.println("loadImage(): " + ex.getMessage());
					endIndeterminateProgressBar();
					
					if (ex.getMessage() == null) {
						showErrorDialog("Problem loading image file!", "Image Load Failed");
					} else if ((ex.getMessage().toLowerCase().indexOf("memory") != -1) || (ex.getMessage().toLowerCase().indexOf("storage") != -1)) {
						mango.showOutOfMemoryMessage();
					} else {
						showErrorDialog("Problem loading image file!", "Image Load Failed");
					}
					
					volumeLoaded(false);
				} catch (OutOfMemoryError memErr) {
					System.err.println("loadImage(): Out of memory!");
					endIndeterminateProgressBar();
					mango.showOutOfMemoryMessage();
					volumeLoaded(false);
				}
			}
		});
		
		workThread.start();
	}
	
	public void loadImage(final Header header, final File file, final Operation operation) {
		final OrthogonalViewer viewer = this;
		Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					startIndeterminateProgressBar();
					// The operation is stored before initialization, so initializeROIManager keeps
					// the operation's ROI manager and doVolumeLoaded runs the operation.
					startOperation = operation;
					setLoadedURI(file.toURI());
					makeROIGZIPFile();
					isTempImage = true;
					
					//start with current ROI data
					roiManager = operation.getROIManager();

					//create operation buffer
					ByteBuffer buffers[] = Image.makeBuffers(header.getImageDimensions().getNumVoxelsVolume() * 4, header.getImageDimensions().getTimepoints());
					
			        volume = new Volume(header, file, viewer, buffers);
			        volume.addListener(viewer);
					volume.setImageStatsUser(viewer);
					volume.setProgressBarListener(toolBox);
					
					setOrientationCertainty(volume.getOrientationCertainty());
					screenVol = new ScreenVolume(volume, getLoadedURI(), "Grayscale", true, mango);
					setLongestDim();
		
					if (volume.getImageMax() > volume.getImageMin()) {
						initializeViewer();
					} else {
						volume.findMaxMin(screenVol);
					}
				} catch (Exception ex) {
					System.err.println("Problem loading image!");
					System.err.println("loadImage(): " + ex.getMessage());
					endIndeterminateProgressBar();
					
					if (ex.getMessage() == null) {
						showErrorDialog("Problem loading image file!", "Image Load Failed");
					} else if ((ex.getMessage().toLowerCase().indexOf("memory") != -1) || (ex.getMessage().toLowerCase().indexOf("storage") != -1)) {
						mango.showOutOfMemoryMessage();
					} else {
						showErrorDialog("Problem loading image file!", "Image Load Failed");
					}
					
					volumeLoaded(false);
				} catch (OutOfMemoryError memErr) {
					System.err.println("loadImage(): Out of memory!");
					endIndeterminateProgressBar();
					mango.showOutOfMemoryMessage();
					volumeLoaded(false);
				}
			}
		});
		
		workThread.start();
	}
	
	public void loadImage(final DICOM[] dicoms, final File file) {
		final OrthogonalViewer viewer = this;
		Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					startIndeterminateProgressBar();
					setLoadedURI(file.toURI());
					makeROIGZIPFile();
					volume = new Volume();
			        volume.setUser(viewer);
			        // DICOM data is read after the user is set and before the listener and stats
			        // user are added.
			        volume.readDICOM(dicoms, file);
			        volume.addListener(viewer);
					volume.setImageStatsUser(viewer);
					volume.setProgressBarListener(toolBox);
					
					setOrientationCertainty(volume.getOrientationCertainty());
					screenVol = new ScreenVolume(volume, getLoadedURI(), "Grayscale", true, mango);
					setLongestDim();
		
					if (volume.getImageMax() > volume.getImageMin()) {
						initializeViewer();
					} else {
						volume.findMaxMin(screenVol);
					}
				} catch (Exception ex) {
					System.err.println("Problem loading image!");
					System.err.println("loadImage(): " + ex.getMessage());
					endIndeterminateProgressBar();
					
					if (ex.getMessage() == null) {
						showErrorDialog("Problem loading image file!", "Image Load Failed");
					} else if ((ex.getMessage().toLowerCase().indexOf("memory") != -1) || (ex.getMessage().toLowerCase().indexOf("storage") != -1)) {
						mango.showOutOfMemoryMessage();
					} else {
						showErrorDialog("Problem loading image file!", "Image Load Failed");
					}
					
					volumeLoaded(false);
				} catch (OutOfMemoryError memErr) {
					System.err.println("loadImage(): Out of memory!");
					endIndeterminateProgressBar();
					mango.showOutOfMemoryMessage();
					volumeLoaded(false);
				}
			}
		});
		
		workThread.start();
	}
	
	public void loadImage(final File[] dicoms) {
		final OrthogonalViewer viewer = this;
		Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					startIndeterminateProgressBar();
					// The first file gives the loaded URI; an empty array throws here and is
					// reported as a load failure.
					setLoadedURI(dicoms[0].toURI());
					makeROIGZIPFile();
					volume = new Volume();
			        volume.setUser(viewer);
			        volume.readDICOMFiles(dicoms);
			        volume.addListener(viewer);
					volume.setImageStatsUser(viewer);
					volume.setProgressBarListener(toolBox);
					
					setOrientationCertainty(volume.getOrientationCertainty());
					screenVol = new ScreenVolume(volume, getLoadedURI(), "Grayscale", true, mango);
					setLongestDim();
		
					if (volume.getImageMax() > volume.getImageMin()) {
						initializeViewer();
					} else {
						volume.findMaxMin(screenVol);
					}
				} catch (Exception ex) {
					System.err.println("Problem loading image!");
					System.err.println("loadImage(): " + ex.getMessage());
					endIndeterminateProgressBar();
					
					if (ex.getMessage() == null) {
						showErrorDialog("Problem loading image file!", "Image Load Failed");
					} else if ((ex.getMessage().toLowerCase().indexOf("memory") != -1) || (ex.getMessage().toLowerCase().indexOf("storage") != -1)) {
						mango.showOutOfMemoryMessage();
					} else {
						showErrorDialog("Problem loading image file!", "Image Load Failed");
					}
					
					volumeLoaded(false);
				} catch (OutOfMemoryError memErr) {
					System.err.println("loadImage(): Out of memory!");
					endIndeterminateProgressBar();
					mango.showOutOfMemoryMessage();
					volumeLoaded(false);
				}
			}
		});
		
		workThread.start();
	}
	
	public void setViewerLocation(Point aPoint) {
		// Needs an attached frame.
		frame.setLocation(aPoint.x, aPoint.y);
	}
	
	@Override
	public Point getViewerLocation() {
		return frame.getLocation();
	}
	
	@Override
	public Dimension getViewerSize() {
		return getPreferredSize();
	}
	
	public void setViewerSize(int val) {
		frame.changeSize(val);
	}
	
	public double getToolboxMin() {
		// Turns a LUT position back into a data value: LUT over ratio plus screen minimum. With
		// ratio 0.5 and screen minimum 0, LUT 51 gives 102.
		return (screenVol.getMinLUT() / screenVol.getScreenRatio()) + screenVol.getScreenMin();
	}

	public double getToolboxMax() {
		return (screenVol.getMaxLUT() / screenVol.getScreenRatio()) + screenVol.getScreenMin();
	}
	
	/**
	 * Translate the points, lines and current shape on the main slice by the given offsets,
	 * and update the viewer if the shape did not handle the update itself.
	 */
	protected void translate(int xTrans, int yTrans) {
		// Ignored while the main slice cannot translate, a progress bar shows or the viewer is
		// busy.
		if (mainImage.canTranslate() && !toolBox.isProgressBarShowing() && !isInWorkingState()) {
			resetAllClipboardsUndo();
			poiManager.translate(getMainSliceNumber(), getMainSliceDirection(), xTrans, yTrans, roiManager.getCurrentROI());
			
			// slice direction: 0 axial, 1 coronal, 2 sagittal
			int sd = getMainSliceDirection();
			if (sd == 0) {
				loiManagerAxial.translate(getMainSliceNumber(), xTrans, yTrans, roiManager.getCurrentROI());
			} else if (sd == 1) {
				loiManagerCoronal.translate(getMainSliceNumber(), xTrans, yTrans, roiManager.getCurrentROI());
			} else if (sd == 2) {
				loiManagerSagittal.translate(getMainSliceNumber(), xTrans, yTrans, roiManager.getCurrentROI());
			}
			// When the current shape did not update the view itself, the whole viewer is
			// refreshed.
			boolean didOperation = mainImage.incrementShape(xTrans, yTrans, roiManager.getCurrentROI());
			
			if (!didOperation) {
				updateViewer();
			}
		}
	}
	
	//**********From ImageStatsUser Interface**********
	
	@Override
	public void updateRange(ScreenImage si) {
		// Global mode leaves the base image to the tool box's global range. Overlays, and any
		// image in local mode, rescan min and max quickly and push them to the screen volume.
		ScreenVolume sv = (ScreenVolume) si;
		
		if (toolBox.isGlobal()) {
			if (sv.isBaseImage()) {
				toolBox.updateGlobalRange();
			} else {
				sv.getVolume().findMaxMinFast();
				sv.getVolume().updateMaxMin(sv);
			}
		} else {
			sv.getVolume().findMaxMinFast();
			sv.getVolume().updateMaxMin(sv);
		}
	}
	
	/**
	 * Update the range of the toolbox's current ScreenVolume
	 */
	@Override
	public void updateImageRange() {
		// Same choice for the current screen volume, using the full scan with false as its second
		// argument.
		if (toolBox.isGlobal()) {
			if (getToolBoxState().screenVol.isBaseImage()) {
				toolBox.updateGlobalRange();
			} else {
				getToolBoxState().screenVol.getVolume().findMaxMin(getToolBoxState().screenVol, false);
			}
		} else {
			getToolBoxState().screenVol.getVolume().findMaxMin(getToolBoxState().screenVol, false);
		}
	}

	/**
	 * Update the cursor of the main image, if there is one
	 */
	public void updateMainImageCursor() {
		if (mainImage != null) {
			mainImage.updateCursor();
		}
	}

	//***** from KeyListener interface *****

	/**
	 * Unused override for KeyListener implementation
	 *
	 * Do nothing.
	 */
	public void keyTyped(KeyEvent ke) {
	}

	//***** MANGO CENTRAL VIEWER CONTROLS *****
	
	/**
	 * Move the current coordinate to the center of the volume
	 */
	@Override
	public void moveToCenter() {
		// Integer halves: a 255x256x99 volume centres at 127, 128, 49.
		setCurrentCoordinate(new Coordinate(volume.getXDim() / 2, volume.getYDim() / 2, volume.getZDim() / 2), true, -1);
		
		if (isSynced()) {
			viewerSyncer.sync(this, getCurrentCoordinate(), toolBox.getCoordinateType());
		}
		
		toolBox.updateMouseLabelOutOfBounds();
	}
	
	@Override
	public void moveToOrigin() {
		// Moves to the screen volume's origin; syncing and the mouse label follow as in
		// moveToCenter.
		setCurrentCoordinate(screenVol.originImage, true, -1);
		
		if (isSynced()) {
			viewerSyncer.sync(this, getCurrentCoordinate(), toolBox.getCoordinateType());
		}
		
		toolBox.updateMouseLabelOutOfBounds();
	}

	//---------------------------------------------
	// main keyPressed()
	//---------------------------------------------

	public void keyPressed(KeyEvent ke) {
		// get code of hit key
		int keyCode = ke.getKeyCode();
		// While a min or max text field is touched, keys edit that field and no viewer shortcut
		// runs. Enter applies the values, Backspace or Delete removes text, the arrows move the
		// cursor, and letters, digits, "." and "-" are typed.
		char keyChar = ke.getKeyChar();

		// type into min text field
		if(toolBox.textFieldMinTouched)
		{
			if(keyCode == KeyEvent.VK_ENTER)
			{
				toolBox.updateTextFieldValues();
			}
			else if(keyCode == KeyEvent.VK_BACK_SPACE || keyCode == KeyEvent.VK_DELETE)
			{
				toolBox.deleteTextFieldMinText();
			} else if(keyCode == KeyEvent.VK_LEFT) { 
				toolBox.moveTextFieldMinCursor(true);
			} else if(keyCode == KeyEvent.VK_RIGHT) {
				toolBox.moveTextFieldMinCursor(false);
			} else if(Character.isLetterOrDigit(keyChar) || keyChar == '.' || keyChar == '-')
			{
				toolBox.addTextFieldMinText("" + ke.getKeyChar());
			}
		}
		
		// type into max text field
		else if(toolBox.textFieldMaxTouched)
		{
			if(keyCode == KeyEvent.VK_ENTER)
			{
				toolBox.updateTextFieldValues();
			}
			else if(keyCode == KeyEvent.VK_BACK_SPACE  || keyCode == KeyEvent.VK_DELETE)
			{
				toolBox.deleteTextFieldMaxText();
			} else if(keyCode == KeyEvent.VK_LEFT) {
				toolBox.moveTextFieldMaxCursor(true);
			} else if(keyCode == KeyEvent.VK_RIGHT) {
				toolBox.moveTextFieldMaxCursor(false);
			} else if(Character.isLetterOrDigit(keyChar) || keyChar == '.' || keyChar == '-')
			{
				toolBox.addTextFieldMaxText("" + ke.getKeyChar());
			}
		}
		
		else // not typing into any text fields
		{
			// scale ROI tool while R is held
			if(keyCode == KeyEvent.VK_R)
			{
				// Holding R shrinks the ROI tool to a quarter through the multiplier, and
				// keyReleased puts 1.0 back. R also passes through the switch below, which has no
				// case for it.
				Mango.roiToolSizeMultiplier = 0.25;
				mainImage.updateStructureElement();
				if(mainImage.isPressed()) mainImage.doROIFill();
				mainImage.repaint();
			}
			
			// Slice keys pass direction codes 0 to 3 to incrementSlice and decrementSlice. Arrow
			// keys with Shift instead move points, lines and the current shape by one pixel.
			switch(keyCode)
			{
					// previous slice
				case KeyEvent.VK_PAGE_UP:
				case 222:
					decrementSlice(0);
					break;

					// next slice
				case KeyEvent.VK_PAGE_DOWN:
				case KeyEvent.VK_SLASH:
					incrementSlice(0);
					break;

					// toggle view
				case KeyEvent.VK_SPACE:
					// Shift passes ccw as true, reversing the direction of the view rotation.
					toggleSliceViews((ke.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) == KeyEvent.SHIFT_DOWN_MASK);
					break;

					// arrow key actions
				case KeyEvent.VK_LEFT:
					if(ke.isShiftDown()) {
						translate(-1, 0);
					} else {
						decrementSlice(2);
					}
					break;

				case KeyEvent.VK_RIGHT:
					if(ke.isShiftDown()) {
						translate(1, 0);
					} else {
						incrementSlice(2);
					}
					break;

				case KeyEvent.VK_DOWN:
					if(ke.isShiftDown()) {
						translate(0, 1);
					} else {
						incrementSlice(1);
					}
					break;

				case KeyEvent.VK_UP:
					if(ke.isShiftDown()) {
						translate(0, -1);
					} else {
						decrementSlice(1);
					}
					break;

				case KeyEvent.VK_COMMA:
					decrementSlice(3);
					break;

				case KeyEvent.VK_PERIOD:
					incrementSlice(3);
					break;

					// selection mode while shift is held
				case KeyEvent.VK_SHIFT:
					// Selection mode turns on only outside ROI mode and when Shift is the only
					// modifier; keyReleased turns it off.
					if(!isROIMode() && ((ke.getModifiers() & ~KeyEvent.SHIFT_MASK) == 0)) {
						toolBox.setSelectionMode(true);
					}
					break;

					// escape event
				case KeyEvent.VK_ESCAPE:
					selectCoordinate();
					break;

					// move to origin, or open an image when a modifier is held
				case KeyEvent.VK_O:
					if(volume != null) {
						// A modifier without Shift opens the image dialog with the Alt, Meta and
						// Control states; with Shift held nothing happens, and no modifier moves
						// to the origin.
						if(ke.getModifiers() != 0) {
							if(!ke.isShiftDown()) {
								Mango.getInstance().doOpenImageDialog(ke.isAltDown(), ke.isMetaDown(), ke.isControlDown());
							}
						} else {
							moveToOrigin();
							updateSurface();
						}
					}
					break;

					// next ROI color
				case KeyEvent.VK_D:
					// Most letter shortcuts need the platform's menu key (Meta on Mac, Control on
					// Windows and Unix) to be up. D also waits until no drag or press is in
					// progress, then moves to the next recent colour.
					if(!mainImage.isDragging() && !mainImage.isPressed() && (!ke.isMetaDown() && PlatformSpecific.isMac || !ke.isControlDown() &&
							(PlatformSpecific.isWindows || PlatformSpecific.isUnix)))
					{
						toolBox.setROIColor(mango.getNextRecentColor(roiManager.getCurrentROI()));
					}
					break;

					// toggle tool
				case KeyEvent.VK_F:
					if(!mainImage.isDragging() && !mainImage.isPressed() && (!ke.isMetaDown() && PlatformSpecific.isMac || !ke.isControlDown() &&
							(PlatformSpecific.isWindows || PlatformSpecific.isUnix)))
					{
						// Shift+F cycles recent tools; plain F swaps between the two quick-key
						// tools and records the choice.
						if(ke.isShiftDown())
						{
							toolBox.setROIEditMode(mango.getNextRecentTool());
						}
						else if(toolBox.getROIEditMode() == mango.getQuickKeyFirst())
						{
							toolBox.setROIEditMode(mango.getQuickKeySecond());
							mango.setRecentTool(mango.getQuickKeySecond());
						}
						else
						{
							toolBox.setROIEditMode(mango.getQuickKeyFirst());
							mango.setRecentTool(mango.getQuickKeyFirst());
						}

						// clear active polylines and redraw
						mango.clearActivePolylines();
						mainImage.updateStructureElement();
						mainImage.updateCursor();

						paintAllSlices();
					}
					break;

					// toggle ROI display
				case KeyEvent.VK_S:
					if(!ke.isMetaDown() && PlatformSpecific.isMac || !ke.isControlDown() && 
							(PlatformSpecific.isWindows || PlatformSpecific.isUnix)) {
						setViewerHideROI(!isViewerHideROI());
						updateViewer();
						frame.updateMenu();
					}
					break;

					// toggle main crosshairs
				case KeyEvent.VK_A:
					if(!ke.isMetaDown() && PlatformSpecific.isMac || !ke.isControlDown() && 
							(PlatformSpecific.isWindows || PlatformSpecific.isUnix)) {
						setShowMainCrosshairs(!isShowingMainCrosshairs());
						frame.updateMenu();
					}
					break;

					// copy results
				case KeyEvent.VK_C:
					// With the menu key, C copies results when the results manager is active and
					// nothing is selected, and goes no further. Without it, C recentres the
					// slices.
					if(ke.isMetaDown() && PlatformSpecific.isMac || ke.isControlDown() &&
							(PlatformSpecific.isWindows || PlatformSpecific.isUnix))
					{

						if(Mango.resultsManager.isActive() && !hasSelected()) {
							Mango.resultsManager.copy();
						}
						break;
					}

					// recenter slices
					if(!ke.isMetaDown() && PlatformSpecific.isMac || !ke.isControlDown() &&
							(PlatformSpecific.isWindows || PlatformSpecific.isUnix)) {
						if(volume == null) {
							break;
						}

						moveToCenter();
						updateSurface();
					}
					break;

					// bring tool box to front
				case KeyEvent.VK_T:
					if(!ke.isMetaDown() && PlatformSpecific.isMac || !ke.isControlDown() &&
							(PlatformSpecific.isWindows || PlatformSpecific.isUnix)) {
						toolBox.toFront();
					}
					break;

					// shrink ROI tool
				case KeyEvent.VK_MINUS:
					if(!ke.isControlDown() && !ke.isMetaDown()) {
						if(isROIToolMode()) {
							decrementROIToolSize();
						}
					}
					break;

					// zoom in, or grow ROI tool
				case KeyEvent.VK_EQUALS:
					// With the menu key, "=" zooms in. Without Control or Meta it grows the ROI
					// tool in ROI tool mode.
					if((ke.isMetaDown() && PlatformSpecific.isMac) ||
							(ke.isControlDown() && (PlatformSpecific.isWindows || PlatformSpecific.isUnix))) {
						new ViewerMenuAction(mango, this).actionPerformed("Zoom In");
					} else if(!ke.isControlDown() && !ke.isMetaDown()) {
						if(isROIToolMode()) {
							incrementROIToolSize();
						}
					}
					break;

					// take picture
				case KeyEvent.VK_P:
					if(ke.isMetaDown() && PlatformSpecific.isMac || ke.isControlDown() &&
							(PlatformSpecific.isWindows || PlatformSpecific.isUnix))
					{
						toolBox.takePicture();
					}
					break;

					// fill inside (with shift) or outside ROI
				case '0':
					// The char '0' has the same value as the key code for 0. Menu key plus 0 fills
					// outside the selected ROI, and Shift fills inside. VOI mode needs any
					// selection, 2D mode a selection in the current slice.
					if((ke.isMetaDown() && PlatformSpecific.isMac) ||
							(ke.isControlDown() && (PlatformSpecific.isWindows || PlatformSpecific.isUnix)))
					{
						if(ke.isShiftDown()) {
							if(isVOIMode() && hasSelectedROIs()) {
								doFillInsideVOI();
							} else if(!isVOIMode() && hasSelectedROIInCurrentSlice()) {
								doFillInsideROI();
							}
						} else {
							if(isVOIMode() && hasSelectedROIs()) {
								doFillOutsideVOI();
							} else if(!isVOIMode() && hasSelectedROIInCurrentSlice()) {
								doFillOutsideROI();
							}
						}
					}
					break;

					// quit
				case KeyEvent.VK_Q:
					// Quit through Control only on Windows and Unix.
					if(ke.isControlDown() && (PlatformSpecific.isWindows || PlatformSpecific.isUnix)) {
						new ViewerMenuAction(mango, this).actionPerformed("Quit");
					}
					break;

					// next slice in the main view
				case KeyEvent.VK_V:
					if(!ke.isMetaDown() && PlatformSpecific.isMac || !ke.isControlDown() &&
							(PlatformSpecific.isWindows || PlatformSpecific.isUnix))
					{
						incrementSlice(getMainSliceDirection());
					}

					break;

					// previous slice in the main view
				case KeyEvent.VK_G:
					if(!ke.isMetaDown() && PlatformSpecific.isMac || !ke.isControlDown() &&
							(PlatformSpecific.isWindows || PlatformSpecific.isUnix))
					{
						decrementSlice(getMainSliceDirection());
					}

					break;

					// make a LOI
				case KeyEvent.VK_ENTER:
					if(volume != null && mainImage != null) {
						mainImage.makeLOI();
					}

					break;

					// deletes ROI
				case KeyEvent.VK_BACK_SPACE:
					// Backspace deletes results when they are active and nothing is selected,
					// otherwise runs the Delete menu action. Delete only handles results.
					if(Mango.resultsManager.isActive() && !hasSelected()) {
						Mango.resultsManager.delete();
						break;
					}
					if(volume != null) {
						new ViewerMenuAction(mango, this).actionPerformed("Delete");
					}

					break;

					// deletes results
				case KeyEvent.VK_DELETE:
					if(Mango.resultsManager.isActive() && !hasSelected()) {
						Mango.resultsManager.delete();
					}
					break;

					// open user guide
				case KeyEvent.VK_F1:
					new ViewerMenuAction(mango).openUserGuide();
					break;

				default:
					break; 
			}
		}
	}

	public void keyReleased(KeyEvent ke) {
		// get code of released key
		int keyCode = ke.getKeyCode();

		//process reversal of the hotkey
		if(keyCode == KeyEvent.VK_R)
		{
			// Releasing R restores the normal tool size multiplier and refreshes the structure
			// element, refilling during a press.
			Mango.roiToolSizeMultiplier = 1.0;
			mainImage.updateStructureElement();
			if(mainImage.isPressed()) mainImage.doROIFill();
			mainImage.repaint();
		}

		// reset the selection mode
		else if(keyCode == KeyEvent.VK_SHIFT)
		{	
			toolBox.setSelectionMode(false);
		}
	}

	protected void setSaveAsAfterRangeUpdate(FileSaveAsChooser fsac) {
		// Read once by volumeRangeChanged, which runs the save-as and clears it.
		this.saveAsAfterRangeUpdate = fsac;
	}

	@Override
	public ScreenVolume getCurrentScreenVol() {
		return toolBoxState.screenVol;
	}

	public ImageDimensions getImageDimensions() {
		return volume.getImageDimensions();
	}

	public VoxelDimensions getVoxelDimensions() {
		return volume.getVoxelDimensions();
	}

	public void toFront() {
		frame.toFront();
	}

	public MangoViewerFrame getMangoViewerFrame() {

		return frame;
	}

	/**
	 * Clears the accelerators of every listed action, then sets function keys from Mango.fActions
	 * and Constants.fKeyCodes, matched by index, so the two arrays must line up. Missing menu
	 * items are skipped, and the surface render gets the same update.
	 */
	public void updateAllFunctionHotKeys(String[] allActionNames) {

		// first, reset all function hotkeys
		for(int ctr = 0; ctr < allActionNames.length; ctr++)
		{
			JMenuItem item = getViewerFrame().getViewerMenu().getMenuItem(allActionNames[ctr]);
			if(item != null)
			{
				item.setAccelerator(null);
			}
		}

		// then, set all preset function hotkeys
		for(int ctr = 0; ctr < Mango.fActions.length; ctr++)
		{
			JMenuItem item = getViewerFrame().getViewerMenu().getMenuItem(Mango.fActions[ctr]);
			if(item != null)
			{
				item.setAccelerator(KeyStroke.getKeyStroke(Constants.fKeyCodes[ctr], 0));
			}
		}

		// then do the surface render
		SurfaceRender render = getSurfaceRender();
		if(render != null)
		{
			render.updateAllFunctionHotKeys(allActionNames);
		}
	}
	
	public File getCaptureDir() {
		
		// Needs a loaded file.
		return getLoadedFile().getParentFile();
	}
	
	public String getCaptureName() {
		
		String name = getLoadedFile().getName();
		// The name up to the first dot: "scan.nii.gz" gives "scan".
		if(name.indexOf(".") != -1) name = name.substring(0, name.indexOf("."));
		
		return name;
	}

	public BufferedImage captureImage() {
		
		// The surface is captured only while its frame is the active window; otherwise the main
		// slice image is returned.
		BufferedImage img = null;

		// capture the surface render if its window is active
		if(surfaceRender != null && surfaceRender.getFrame() != null &&
			surfaceRender.getFrame().isActive())
		{
			img = surfaceRender.captureImage();
		}
		else img = getMainImage();
		
		return img;
	}
	
	public Point findGoodPluginWindowLocation(Dimension nextSize) {
		
		// All these display lookups are made relative to this viewer's frame.
		return DisplayInfo.getNextWindowLocation(frame, nextSize, null);
		
	}

	public Point findCenterRelativeToScreen(Dimension size)
	{
		return DisplayInfo.getCenterDialogLocation(frame, size);
	}

	public Point findCenterRelativeToViewer(Dimension size)
	{
		return DisplayInfo.getCenterDialogLocationRelative(frame, size);
	}

	public Dimension findCurrentDisplaySize()
	{
		return DisplayInfo.findSizeOfDisplay(DisplayInfo.findCurrentDisplayIndex(frame));
	}
	
	public Rectangle findCurrentDisplayBounds()
	{
		return DisplayInfo.findBoundsOfDisplay(DisplayInfo.findCurrentDisplayIndex(frame));
	}
	
	public Insets findCurrentDisplayInsets()
	{
		return DisplayInfo.findInsetsOfDisplay(DisplayInfo.findCurrentDisplayIndex(frame));
	}
	
	@Override
	public void setZoomFactor(double val, int sliceDirection) {
		
		// The title shows the zoom percentage, so it is rebuilt after each zoom change.
		super.setZoomFactor(val, sliceDirection);
		updateWindowTitle();

	}
	
	public void setLoadedFile(File file) {}
	
	public void setImageDimensions(int[] dims) {}
	public void setOrigin(Coordinate coor) {}
	public void setVoxelDimensions(float[] dims) {}

	public void updateRadiologicalMode() {
		// Each slice moves its labels and rebuilds its final transform.
		axialImage.updateLabelPositions();
		axialImage.updateFinalTransform();
		
		coronalImage.updateLabelPositions();
		coronalImage.updateFinalTransform();

		sagittalImage.updateLabelPositions();
		sagittalImage.updateFinalTransform();
	}
	
	@Override
	@Deprecated
	public void startIndeterminateProgressBar() {
		super.startIndeterminateProgressBar();
	}
	
	@Override
	@Deprecated
	public void endIndeterminateProgressBar() {
		super.endIndeterminateProgressBar();
	}
	
	public void volumeDataLoaded(int volIndex) {
		
		// Posted to the event thread for each volume index that finishes loading in the
		// background.
		final OrthogonalViewer viewer = this;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if(isImageLoaded())
				{
					if(frame != null) updateWindowTitle();
					
					// already doing a range check
					if(checkRangeForBackgroundLoad)
					{
						// Later calls redraw once, the first time the loaded index reaches the
						// current timepoint: with current timepoint 3, the redraw comes when
						// volume 3 or later arrives. updatedPostLoadTimeseries then blocks further
						// redraws.
						if(!updatedPostLoadTimeseries)
						{
							if(volume.getCurrentTimepoint() <= volIndex)
							{
								updatedPostLoadTimeseries = true;
								updateScreenSlices();
							}
						}
					}
					else
					{
						// The first call after the image is loaded sets the range once, taking
						// valid display values directly and otherwise computing them through
						// updateImageRange. backgroundLoadRangeCheck keeps the resulting range
						// update from marking the header dirty.
						checkRangeForBackgroundLoad = true;
						backgroundLoadRangeCheck = true;
						
						// use the volume's display range if valid, otherwise compute the image range
						if(volume.getDisplayMax() > volume.getDisplayMin())
						{
							screenVol.setScreenMin(volume.getDisplayMin());
							screenVol.setScreenMax(volume.getDisplayMax());
							screenVol.updateScreenRatio();
							toolBox.updateCurrentState();
						}
						else viewer.updateImageRange();
					}
				}
			}
		});
	}
	
	@Override
	public void addTransform() {
		// The dialog's parent is the transform manual panel.
		AddTransformPanel dialog = new AddTransformPanel(this);
		JOptionPaneFocusable jopf = new JOptionPaneFocusable(transformManualPanel, dialog, "Load Transform", JOptionPane.DEFAULT_OPTION, null);
		int selection = jopf.show();

		if(selection == JOptionPane.OK_OPTION)
		{	
			double[][] transform = dialog.getTransform();
			if(transform != null)
			{
				// There are three sources. A coordinate transform may rotate about the origin or
				// the current position and is converted first. An image transform is converted to
				// index form. The third kind is also converted and is loaded with a reference
				// orientation and sizes.
				if(dialog.isCoordinate())
				{
					// rotation code: 0 = default, 1 = about origin, 2 = about current position
					int rotationCode = 0;
					Coordinate rotationCoord = null;
					if(dialog.isOriginAsCenter())
					{
						rotationCode = 1;
						rotationCoord = volume.getOrigin();
					}
					else if(dialog.isCurrentAsCenter())
					{
						rotationCode = 2;
						// The current position is the sagittal, coronal and axial slice numbers,
						// used as x, y and z.
						rotationCoord = new Coordinate(getSagittalSliceNumber(), getCoronalSliceNumber(), getAxialSliceNumber());
					}
					
					transform = getVolume().convertFromCoordinateTransform(transform, dialog.isOriginAsCenter(), dialog.isCurrentAsCenter(), rotationCoord);
					getVolume().loadTransform(transform, 0, "Transform", rotationCode, rotationCoord);
				}
				else if(dialog.isImage())
				{
					transform = getVolume().convertToIndexTransform(transform);
					getVolume().loadTransform(transform, 0, "Transform", 0, null);
				}
				else if(dialog.isFSL())
				{
					transform = getVolume().convertToIndexTransform(transform);
					getVolume().loadFSLTransform(new Matrix(transform), 
						dialog.getReferenceOrientation(), dialog.getRefX(), dialog.getRefY(), dialog.getRefZ());
				}
				// A null transform means the dialog could not read one.
				addTransformPost();
			}
			else
			{
				showErrorDialog("Problem reading that transform!", "Transform Load Failed");
			}
		}		
	}
	
	public void addTransformPost() {
		Mango.toolBox.updateTransformPopupMenu();
		// The index transform code becomes the number of index transforms, which selects the last
		// one.
		getScreenVolume().indexTransform = getVolume().getNumIndexTransforms();
		
		updateTransformMode();
		updateTransformManualPanel();
		if(transformManualPanel != null) transformManualPanel.resetSliderTextFields();
		Mango.toolBox.updateCurrentState();
	}
	
	@Override
	public void saveFile(String text) {
		File oldFile = getLoadedFile();
		
		String fileName = oldFile.getName();
		File selectedFile = null;
		
		File startFile = null;
		// The default name replaces everything from the first dot with ".mat": "scan.nii.gz" gives
		// "scan.mat".
		if(fileName.indexOf(".") != -1)
		{
			startFile = new File(oldFile.getParent(), fileName.substring(0, fileName.indexOf(".")) + ".mat");
		}
		else
		{
			startFile = new File(oldFile.getParent(), fileName + ".mat");
		}
		
		// A null choice cancels. Write errors are shown, and the writer is closed when it was
		// opened.
		selectedFile = mango.makeSaveFileChooser(getSaveDirectory(), startFile.getName());

		if(selectedFile != null)
		{
			PrintWriter writer = null;
			try
			{
				writer = new PrintWriter(new BufferedWriter(new FileWriter(selectedFile)));
				writer.println(text);
			}
			catch(Exception e)
			{
				showErrorDialog("Problem writing file!", "File Write Error");
			}
			finally
			{
				if(writer != null)
				{
					try { writer.close(); } catch(Exception e) {}
				}
			}
		}
	}
	
	public int getROIColor() {
		return toolBox.getROIColor();
	}

	/**
	 * Marks this image as temporary.
	 */
	public void setAsTemp() {
		// Temporary images skip ROI file creation and are left out of volumeCanBeSaved.
		isTempImage = true;
	}
	
	public ImageVolume makeNewVolume() {
		return new Volume();
	}
	
	public void logToConsole(String str) {
		// Logs to standard error, not to the application console.
		System.err.println(str);
	}
}
