package edu.garsalio.ric.mango;
import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POIManager;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.roi.ROIManagerUser;
import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.NIFTI;
import edu.garsalio.ric.volume.Orientation;
import edu.garsalio.ric.volume.Transform;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class BasicViewer extends JPanel implements MangoSliceViewer, ROIManagerUser, ImageStatsUser, POIUser, LOIShapeUser, VolumeUser, VolumeListener {
	//Primary objects
	private MangoToolBox toolBox;
	private MangoExecutive mango;

	//Data object
	protected Volume volume;

	//Screen objects
	protected ScreenVolume screenVol;
	protected ScreenSlice mainImage, lowerImageLeft, lowerImageRight;
	protected ScreenSlice axialImage, coronalImage, sagittalImage;

	//Auxiliary objects
	protected ROIManager roiManager;
	protected LOIManager loiManagerAxial, loiManagerCoronal, loiManagerSagittal;
	protected POIManager poiManager;
	protected ByteBuffer roiBuffer;
	protected OverlayManager overlayManager;
	protected AddEditTransformPanel transformManualPanel;

	private boolean navigationDisabled;

	/**
	 * Rebuilds the three orthogonal slices from the current volume, keeping the crosshair
	 * visibility the user had, and recreates the ROI, LOI and POI managers only when the volume
	 * size differs from theirs.
	 */
	public void reinitializeViewer() {
		setOrientationCertainty(volume.getOrientationCertainty());
		setLongestDim();
		// Crosshair visibility is read before the slices are re-initialised and applied again
		// afterwards, so it is kept across the rebuild.
		boolean mainCrosshairsShow = mainImage.getShowCrosshairs();
		boolean lowerCrosshairsShow =  lowerImageRight.getShowCrosshairs();
		// last argument is the slice direction: 0 = axial, 1 = coronal, 2 = sagittal
		axialImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getXDim(), volume.getYDim(), getLongestDim(), volume.getZDim(), volume.getXSize(), volume.getYSize(), volume.getZSize(), getLongestDimSize(), 0);
		coronalImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getXDim(), volume.getZDim(), getLongestDim(), volume.getYDim(), volume.getXSize(), volume.getZSize(), volume.getYSize(), getLongestDimSize(), 1);
		sagittalImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getYDim(), volume.getZDim(), getLongestDim(), volume.getXDim(), volume.getYSize(), volume.getZSize(), volume.getXSize(), getLongestDimSize(), 2);
		setShowMainCrosshairs(mainCrosshairsShow);
		setShowLowerCrosshairs(lowerCrosshairsShow);

		mainImage.setShowCrosshairs(mainCrosshairsShow);
		lowerImageRight.setShowCrosshairs(lowerCrosshairsShow);
		lowerImageLeft.setShowCrosshairs(lowerCrosshairsShow);
		calculateScreenSliceTransforms(); //called once every ScreenSlice has its volume dims set up

		// Each slice's crosshair is placed at the current slice numbers of the other two views, so
		// all three views meet at one voxel.
		axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice(), true, true, true);
		coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, true, true);
		sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, true, true);

		axialImage.setOrientationCertainty(getOrientationCertainty());
		coronalImage.setOrientationCertainty(getOrientationCertainty());
		sagittalImage.setOrientationCertainty(getOrientationCertainty());	

		// The ROI manager's dimensions are one larger than the volume's on every axis, so a
		// matching volume gives xDim+1, yDim+1 and zDim+1 here.
		boolean dimensionsChanged = roiManager.getXDim() != volume.getXDim()+1 || roiManager.getYDim() != volume.getYDim()+1 || roiManager.getZDim() != volume.getZDim()+1;

		if (dimensionsChanged) {
			// The ROI buffer is rebuilt after the ROI manager, and the LOI and POI managers
			// follow, so all of them match the new dimensions.
			initializeROIManager();
			makeROIFileBuffer();		
			initializeLOIManagers();
			initializePOIManager();
		}
		
		axialImage.updateOverlays();
		coronalImage.updateOverlays();
		sagittalImage.updateOverlays();
	}

	/**
	 * screenVol.indexTransform is one-based and the volume's transform lists are zero-based, hence
	 * the -1; 0 is the value the remove methods reset it to.
	 */
	public void updateTransformMode() {
		if (!isWorldMode() && screenVol.isIndexTransformMode()) {
			volume.setCurrentIndexTransform(screenVol.indexTransform-1);
		}
		else if (isWorldMode() && screenVol.isWorldTransformMode()) {
			volume.setCurrentWorldTransform(screenVol.indexTransform-1);
		}
		updateOverlaySensitiveData();
		updateSurface();
		updateScreenSlices();		
		updateFrameMenu();
	}

	public int getCurrentTransformIndex() {
		return screenVol.getCurrentTransform(false);
	}

	public Transform getCurrentTransform() {
		return volume.getWorldTransform(0);
	}

	/**
	 * Returns a one-based index, matching screenVol.indexTransform.
	 */
	public int getTransformIndex(Transform aTransform) {
		return volume.getTransformIndex(aTransform, isWorldMode())+1;  //one-based index
	}
	public int getNumTransforms() {
		return volume.getNumTransforms(isWorldMode());
	}
	public int getCurrentIndexTransformIndex() {
		return volume.getCurrentIndexTransformIndex();
	}
	public int getCurrentWorldTransformIndex() {
		return volume.getCurrentWorldTransformIndex();
	}

	public void setCurrentTransform(int index) {
		screenVol.setCurrentIndexTransform(index);
		updateTransformMode();
		getToolBox().reconcileTransformButton();
	}	

	/**
	 * Users of the transform are notified before it is removed, then the current transform goes
	 * back to the first entry and the screen index goes back to 0.
	 */
	public void removeTransform(int index) {
		if (toolBox.isWorldMode()) {
			volume.getWorldTransform(index).notifyUsersOfRemove();
			volume.removeWorldTransform(index);
			volume.setCurrentWorldTransform(0);
			screenVol.indexTransform=0;
		} else {
			volume.getIndexTransform(index).notifyUsersOfRemove();
			volume.removeIndexTransform(index);
			volume.setCurrentIndexTransform(0);
			screenVol.indexTransform=0;
		}
		toolBox.updateTransformButton();
		toolBox.updateTransformPopupMenu();
		updateTransformMode();
		updateScreenSlices();
	}

	public AddEditTransformPanel getManualTransformPanel() {
		return transformManualPanel;
	}

	public void removeAllTransforms() {
		if (toolBox.isWorldMode()) {
			int num = volume.getNumWorldTransforms();
			// Removes from the last index down, so the indices still to be visited do not shift as
			// entries are taken out.
			for (int ctr=num-1;ctr>=0;ctr--) {
				volume.getWorldTransform(ctr).notifyUsersOfRemove();
				volume.removeWorldTransform(ctr);
			}
			volume.setCurrentWorldTransform(0);
			screenVol.indexTransform=0;
		} else {
			int num = volume.getNumIndexTransforms();
			for (int ctr=num-1;ctr>=0;ctr--) {
				volume.getIndexTransform(ctr).notifyUsersOfRemove();
				volume.removeIndexTransform(ctr);
			}
			volume.setCurrentIndexTransform(0);
			screenVol.indexTransform=0;
		}
		toolBox.updateTransformButton();
		toolBox.updateTransformPopupMenu();
		updateTransformMode();
		updateTransformManualPanel();		
		updateScreenSlices();
	}

	/**
	 * method is meant to be overridden
	 */
	public void setROIFile(URI uri) {}	

	/**
	 * This method loads a Mango ROI file--NOT AN IMAGE.  If you want to import
	 * an image as an ROI, look at importROI().
	 */
	public void loadMangoROI(final URI externalROIFile) {
		// Reads the ROI image on a background thread; the vector data is loaded straight away, the
		// voxel mask on the event thread, and navigation stays disabled while the file is read.
		final BasicViewer viewer = this;
		setROIFile(externalROIFile);
		// The ROI buffer is created here if needed, before the worker thread starts.
		if (roiBuffer == null)
			makeROIFileBuffer();
		Thread workThread = new Thread(new Runnable() {
			public void run() {
				try {
					startIndeterminateProgressBar();
					navigationDisabled = true;

					final Volume roiVol = new Volume();
					roiVol.setUser(viewer);
					roiVol.readFiles(externalROIFile);

					byte[] vectorData = roiVol.getExtension();
					ByteBuffer vecBuffer;
					int poiStart, poiSize, loiAxialStart, loiAxialSize, loiCoronalStart, loiCoronalSize, loiSagittalStart, loiSagittalSize;
					// The extension holds four sections in order (POI, axial, coronal, sagittal
					// LOI), each a 4-byte length followed by that many bytes; an empty or missing
					// extension skips all vector data.
					if (vectorData != null && vectorData.length > 0) {
						vecBuffer = ByteBuffer.wrap(vectorData);
						// Lengths are read in the byte order of the ROI image itself.
						vecBuffer.order(roiVol.getImageType().isLittleEndian() ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
						// The first section's length starts at byte 8. Each following start is
						// start + size + 4; with a 100-byte POI section, the axial LOI length sits
						// at 8 + 100 + 4 = 112.
						poiStart = 8;
						vecBuffer.position(poiStart);
						poiSize = vecBuffer.getInt();
						loiAxialStart = poiStart+poiSize+4;
						vecBuffer.position(loiAxialStart);
						loiAxialSize = vecBuffer.getInt();
						loiCoronalStart = loiAxialStart+loiAxialSize+4;
						vecBuffer.position(loiCoronalStart);
						loiCoronalSize = vecBuffer.getInt();
						loiSagittalStart = loiCoronalStart+loiCoronalSize+4;
						vecBuffer.position(loiSagittalStart);
						loiSagittalSize = vecBuffer.getInt();
		
						if (poiSize > 0) {
							byte[] poiData = new byte[poiSize];
							System.arraycopy(vectorData, poiStart+4, poiData, 0, poiData.length);
							boolean hasPoints = poiManager.hasPoints();
							poiManager.putData(poiData);
							// The manager is marked dirty only if it already held points before
							// the loaded ones were added.
							poiManager.setDirtyState(hasPoints);
						}
		
						if (loiAxialSize > 0) {
							byte[] loiAxialData = new byte[loiAxialSize];
							System.arraycopy(vectorData, loiAxialStart+4, loiAxialData, 0, loiAxialData.length);
							boolean hasShapes = loiManagerAxial.hasShapes();
							loiManagerAxial.putData(loiAxialData);
							loiManagerAxial.setDirtyState(hasShapes);
						}
		
						if (loiCoronalSize > 0) {
							byte[] loiCoronalData = new byte[loiCoronalSize];
							System.arraycopy(vectorData, loiCoronalStart+4, loiCoronalData, 0, loiCoronalData.length);
							boolean hasShapes = loiManagerCoronal.hasShapes();
							loiManagerCoronal.putData(loiCoronalData);
							loiManagerCoronal.setDirtyState(hasShapes);
						}
		
						if (loiSagittalSize > 0) {
							byte[] loiSagittalData = new byte[loiSagittalSize];
							System.arraycopy(vectorData, loiSagittalStart+4, loiSagittalData, 0, loiSagittalData.length);
							boolean hasShapes = loiManagerSagittal.hasShapes();
							loiManagerSagittal.putData(loiSagittalData);
							loiManagerSagittal.setDirtyState(hasShapes);
						}
					}
					navigationDisabled = false;
					endIndeterminateProgressBar();
					// Navigation is re-enabled and the progress bar ended before the mask is
					// handed to the ROI manager, which happens on the event dispatch thread.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							roiManager.loadROI(roiVol);
						}
					});
				} catch (Exception ex) {					
					// A message containing "memory" or "storage" is reported as an out-of-memory
					// condition; every failure path also re-enables navigation and ends the
					// progress bar.
					if (ex.getMessage() == null) {
						showErrorDialog("Problem loading ROI file!", "ROI Load Failed");
					} else if(ex.getMessage().toLowerCase().indexOf("memory") != -1 || ex.getMessage().toLowerCase().indexOf("storage") != -1) {
						mango.showOutOfMemoryMessage();
					} else {
						showErrorDialog("Problem loading ROI file!\n" + ex.getMessage(), "ROI Load Failed");
					}
					navigationDisabled = false;
					endIndeterminateProgressBar();
					ex.printStackTrace();
				} catch (OutOfMemoryError memErr) {
					System.err.println("loadMangoROI(): Out of memory!");
					mango.showOutOfMemoryMessage();
					navigationDisabled = false;
					endIndeterminateProgressBar();
				}
			}
		});
		workThread.start();
	}
	/**
	 * This method is a more generic method for loading an ROI.  It will determine whether or not
	 * the selected file should be loaded as an ROI or just imported as an image.
	 */
	public void loadROI(URI externalROIFile) {
		try {			
			String roiFilename = Utilities.getName(externalROIFile);
			// Files ending in .roi.gz go through the old reader; everything else is checked for
			// the Mango ROI format.
			if (roiFilename.endsWith(".roi.gz")) {
				readROIFileOld(externalROIFile);
			} else {
				Header roiHeader = new Header(externalROIFile);
				ImageType it = roiHeader.getImageType();
				ImageDimensions id = roiHeader.getImageDimensions();
				new Orientation(roiHeader.getOrientationString(), id, roiHeader.getVoxelDimensions(), roiHeader.getOrigin());
				int xDim = id.getX();
				int yDim = id.getY();
				int zDim = id.getZ();
				boolean sameDims = xDim == getXDim() && yDim == getYDim() && zDim == getZDim();

				// A file counts as a Mango ROI if it has either ROI header extension or a
				// description starting with "Mango ROI", and it must use one byte per voxel.
				boolean isMangoROIByFile = roiHeader.hasExtension(NIFTI.NIFTI_HEADER_EXTENSION_MAGIC_NUMBER_OLD[0]) || roiHeader.hasExtension(NIFTI.NIFTI_HEADER_EXTENSION_MAGIC_NUMBER_1[0]);
				if (!isMangoROIByFile) {
					String description = roiHeader.getImageDescription().getDescription();
					if (description != null) {						
						isMangoROIByFile = description.startsWith("Mango ROI");
					}					
				}
				isMangoROIByFile &= (it.getNumBytesPerVoxel() == 1);
				boolean isMangoROI = isMangoROIByFile;
				// It is loaded directly only when its size equals the current volume; otherwise it
				// is imported, with the format flag passed along.
				isMangoROI &= sameDims;
				if (isMangoROI) {
					loadMangoROI(externalROIFile);
				} else {
					importROI(externalROIFile, false, isMangoROIByFile);
				}				
			}			
		} catch (Exception ex) {
			System.err.println("BasicViewer.loadROI(): " + ex.getMessage());
		}
	}
	
	/**
	 * Works out the Mango ROI flag from the file header the same way loadROI does, then imports;
	 * errors here are only printed to standard error.
	 */
	public void importROI(URI externalROIFile, boolean forceWorld) {
		try {
			Header roiHeader = new Header(externalROIFile);
			ImageType it = roiHeader.getImageType();
			ImageDimensions id = roiHeader.getImageDimensions();
			new Orientation(roiHeader.getOrientationString(), id, roiHeader.getVoxelDimensions(), roiHeader.getOrigin());
			boolean isMangoROIByFile = roiHeader.hasExtension(NIFTI.NIFTI_HEADER_EXTENSION_MAGIC_NUMBER_OLD[0]) || roiHeader.hasExtension(NIFTI.NIFTI_HEADER_EXTENSION_MAGIC_NUMBER_1[0]);
			if (!isMangoROIByFile) {
				String description = roiHeader.getImageDescription().getDescription();
				if (description != null) {						
					isMangoROIByFile = description.startsWith("Mango ROI");
				}					
			}
			isMangoROIByFile &= (it.getNumBytesPerVoxel() == 1);	
			importROI(externalROIFile, forceWorld, isMangoROIByFile);
		} catch (Exception ex) {
			System.err.println("BasicViewer.importROI(): " + ex.getMessage());
		}
	}
	
	/**
	 * Reads the image on a background thread and gives it to the ROI manager on the event dispatch
	 * thread; forceWorld and isMangoROI are passed through unchanged.
	 */
	public void importROI(final URI uri, final boolean forceWorld, final boolean isMangoROI) {
		final BasicViewer viewer = this;
		if (roiBuffer == null)
			makeROIFileBuffer();
		Thread workThread = new Thread(new Runnable() {
			public void run() {
				try {
					startIndeterminateProgressBar();
					navigationDisabled = true;
					final Volume importVolume = new Volume();
					importVolume.setUser(viewer);
					importVolume.readFiles(uri);
					navigationDisabled = false;
					endIndeterminateProgressBar();
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							roiManager.importROI(importVolume, forceWorld, isMangoROI);
						}
					});
				} catch (Exception ex) {					
					if (ex.getMessage() == null) {
						showErrorDialog("Problem loading image file!", "Image Load Failed");
					} else if(ex.getMessage().toLowerCase().indexOf("memory") != -1 || ex.getMessage().toLowerCase().indexOf("storage") != -1) {
						mango.showOutOfMemoryMessage();
					} else {
						showErrorDialog("Problem loading image file!", "Image Load Failed");
					}
					navigationDisabled = false;
					endIndeterminateProgressBar();
				} catch (OutOfMemoryError memErr) {
					System.err.println("importROIAsImage(): Out of memory!");
					mango.showOutOfMemoryMessage();
					navigationDisabled = false;
					endIndeterminateProgressBar();
				}
			}
		});
		workThread.start();
	}
}
