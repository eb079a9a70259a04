package edu.garsalio.ric.mango;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIClipboardUser;
import edu.garsalio.ric.utilities.JOptionPaneFocusable;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;

import java.awt.BorderLayout;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileNotFoundException;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class OrthogonalViewer extends SurfaceViewer implements ImageStatsUser, KeyListener, VolumeUser, VolumeListener,
		ROIClipboardUser, ViewerController, LOIShapeUser, POIUser, Capturable {
	private ViewerFrame frame;
	private Mango mango;
	private ToolBox toolBox;
	private Operation startOperation;
	
	private FileSaveAsChooser saveAsAfterRangeUpdate;

	private boolean addToFrame;
	private boolean imageSaved;
	private boolean clearROIAfterCopy;
	private boolean volumeWillBeSaved;
	private boolean roiManagerWillBeSaved;
	private boolean loadNextAfterRevert;
	protected boolean volumeWillBeReloaded;
	protected boolean revertingToSaved;
	
	@Override
	public void volumeReloaded(boolean success) {
		// Runs later on the Swing event thread. The reload flag is cleared and the next viewer is
		// loaded whether or not the reload succeeded.
		Runnable runner = new Runnable() {
			public void run() {
				if (success) {
					reinitializeViewer();
					// The stored display range is used only when it is non-empty. With display min
					// and max both 0, the image's own range is used instead.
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
		// Makes this viewer current before enabling tools and syncing global screen values.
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
				// Compares by reference. Any other volume is handled as an overlay, and source
				// must then be a ScreenVolume.
				if (aVolume == volume) {
					// A save-as held back until the range update arrives runs here once. The field
					// is then cleared so it does not run again.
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
		// When true, the work runs in the caller's thread instead of being queued on the event
		// thread.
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
		setImageLoaded(success);
		if (isImageLoaded()) {
			AddImageDialog.setLastViewerParams(volume.getImageDimensions(), volume.getVoxelDimensions(),
					volume.getImageType(), volume.getOrientationString());
			if (addToFrame)
				addToFrame();
			Mango.printToConsole("Image ["+getImageTitle()+"] "+"loaded"+"\n");
			// An operation queued before the load runs only once the image is loaded.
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
			// A failed load closes this viewer. After this, mango is null.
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
			// A cut copies first and clears only here, after the copy reports success.
			if (clearROIAfterCopy) {
				if (toolBox.isVOIMode())
					roiManager.clearROI();
				else {
					// Outside VOI mode only the current slice is cleared. Direction 0 fixes z, 1
					// fixes y and 2 fixes x, and the other axes span 0 to their dimension. For
					// example, direction 0 at slice 40 of 256x256x128 clears x 0..256, y 0..256, z
					// 40..40.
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
		if (!toolBox.isVOIMode())
			roiManager.setSelectedSlice(getMainSliceNumber(), getMainSliceDirection());
		roiManager.setDirty(true);
		updateROISlices();
		paintAllSlices();
		mango.updateMenus();
	}

	public void cutROI() {
		if (hasSelectedROIs()) {
			// The flag must be set before copyROI, because copyCompleted reads it.
			clearROIAfterCopy = true;
			copyROI();
		}
	}

	public void cutPOI() {
		// POI and LOI cuts clear at once, with no completion callback.
		if (hasSelectedPOIs()) {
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
		Mango.clipboard.setCurrentUser(this);
		Mango.clipboard.setCopyMask(roiManager.getSelectedROIs());
		int sliceDirection = getMainSliceDirection();
		// VOI mode copies the full 3D grid with origin. Otherwise the two in-plane dimensions of
		// the main slice direction are copied.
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
		Mango.clipboardLOI.copy(loiManagerAxial, loiManagerCoronal, loiManagerSagittal, isVOIMode());
	}

	public void copyPOI() {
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
		// The buffer is created lazily. If it is still null, the paste does nothing.
		if (roiBuffer == null)
			makeROIFileBuffer();
		if (roiBuffer != null) {
			roiManager.deselectAll();
			// Bits 0 to 7 of pasteMask select ROI indices, and missing ROIs are created before
			// pasting. A mask of 0b00000101 targets ROIs 0 and 2.
			for (int ctr = 0; ctr < 8; ctr++)
				if ((pasteMask & (1 << ctr)) != 0) {
					if (!roiManager.hasROI(ctr))
						roiManager.initROI(ctr);
				}
			roiManager.paste();
		}
	}

	public void pastePOI() {
		poiManager.deselectAll();
		Mango.clipboardPOI.paste(poiManager);
		paintAllSlices();
	}

	public void pasteLOI() {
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
		// Converts slice-space positions to voxels: pos * sliceSize / voxelSize, rounded. With
		// startX 10, sliceSizeX 2.0 and xSize 1.0, xStart is 20. With sizeX 5, xEnd is 30.
		int xStart = (int)Math.round((double)startX * sliceSizeX / xSize);
		int yStart = (int)Math.round((double)startY * sliceSizeY / ySize);
		int zStart = (int)Math.round((double)startZ * sliceSizeZ / zSize);
		int xEnd = xStart + (int)Math.round((double)sizeX * sliceSizeX / xSize);
		int yEnd = yStart + (int)Math.round((double)sizeY * sliceSizeY / ySize);
		int zEnd = zStart + (int)Math.round((double)sizeZ * sliceSizeZ / zSize);
		
		axialImage.setPreviewPosition(xStart, xEnd, yStart, yEnd, sliceSizeX);
		coronalImage.setPreviewPosition(xStart, xEnd, zStart, zEnd, sliceSizeZ);
		// This view takes the y and z ranges.
		sagittalImage.setPreviewPosition(yStart, yEnd, zStart, zEnd, sliceSizeY);
	}
	
	public boolean saveImageAs(final File file, final int transformIndex, final int overlayIndex,
			final String orientation, final ImageType itNew, final int headerType, final String otherFormatName,
			final boolean applyDataScales, final boolean nearestNeighbor, final boolean trilinear, final boolean sync, 
			final boolean threshold, final boolean mix, final boolean compress, final boolean fitPrecision, final boolean maintainZero,
			final ImageBounds ib, final double resliceX, final double resliceY, final double resliceZ, final double resliceT) {
		try {
			setNavigationDisabled(true);
			volumeWillBeSaved = true;
			roiManagerWillBeSaved = roiCanBeSaved(false);
			// The save counts as cropped when any bound differs from the full extent. For a
			// 256x256x128 volume the full bounds are 0..255, 0..255, 0..127, so a maxZ of 100
			// counts as changed. Cropping turns off the ROI save and drops the surface render and
			// its texture data.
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
			boolean overwrite = file.equals(getLoadedFile());
			boolean mmMode = false;
			Volume overlay = null;
			int overlayTransform = -1;
			// An overlayIndex of 0 means no overlay, so index 1 maps to overlay 0 in
			// overlayManager.
			if (overlayIndex > 0) {
				ScreenVolume overlayScreenVol = overlayManager.getOverlay(overlayIndex - 1);
				mmMode = overlayScreenVol.isMMmode();
				if (mmMode)
					overlayTransform = overlayScreenVol.getMMmodeTransformIndex();
				overlay = overlayScreenVol.getVolume();
			}

			double overlayThreshold = 0;
			if (overlay != null) {
				// The overlay threshold is the absolute value of the overlay's screen minimum.
				overlayThreshold = Math.abs(overlayManager.getOverlay(overlay).getScreenMin());
			}
			
			// From this point the viewer points at the target file, before the write runs.
			setLoadedURI(file.toURI());
			// The argument order is max, then min.
			volume.setDisplayValues(screenVol.getScreenMax(), screenVol.getScreenMin());
			volume.setCompression(compress);
			volume.writeFilesAs(file, itNew, transformIndex, orientation, screenVol.originImage, overwrite, headerType,
					otherFormatName, applyDataScales, isWorldMode(), overlay, mmMode, overlayTransform,
					nearestNeighbor, trilinear, sync, threshold, overlayThreshold, mix, fitPrecision, maintainZero, ib, resliceX, resliceY, resliceZ, resliceT, false);
		}
		catch (FileNotFoundException ex) {
			System.err.println("Problem saving image!");
			System.err.println("saveImageAs(): " + ex.getMessage());
			showErrorDialog("Problem saving image file!\nCheck write permissions!", "Image Save Failed");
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
		// Returns the imageSaved flag as it stands. This method does not set it on the success
		// path.
		return imageSaved;
	}

	public boolean saveImage() {
		try {
			// && binds tighter than ||, so there are two cases. One is a dirty image that is
			// writable, not ASCII and allowed to be overwritten. The other is a header-only change
			// to a writable file.
			volumeWillBeSaved = volume.isDirty() && volume.isWritable(getLoadedFile()) && !volume.isASCII()
					&& !volume.cannotBeOverwritten()
					|| volume.hasDirtyHeader() && !volume.hasDirtyImage() && volume.isWritable(getLoadedFile());
			roiManagerWillBeSaved = roiCanBeSaved(false);
			volume.setDisplayValues(screenVol.getScreenMax(), screenVol.getScreenMin());
			// ROIs are written here only when the volume itself is not being written.
			if (volumeWillBeSaved)
				volume.writeFiles(getLoadedFile());
			else if (roiManagerWillBeSaved)
				writeROI(null);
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
		// The revert runs on a new worker thread, not the event thread. loadNextAfterRevert is
		// stored for use after the revert completes.
		Thread workThread = new Thread(new Runnable() {
			public void run() {
				loadNextAfterRevert = loadNext;
				try {
					setNavigationDisabled(true);
					revertingToSaved = true;
					startIndeterminateProgressBar();
					if (frame != null)
						frame.updateMenu(true);
					volume.revertToSaved(getLoadedFile());
				}
				catch (Exception ex) {
					System.err.println("Problem reverting to saved!");
					System.err.println("revertToSaved(): " + ex.getMessage());
					endIndeterminateProgressBar();
					showErrorDialog("Problem reverting to saved!", "Image Load Failed");
					// On failure, the revert callback is invoked directly from the worker thread.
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

		// The notes shown are those of the current slice. A null description becomes an empty
		// string.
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

		// Selection 0 is the first option button, so the text is saved only when that option is
		// chosen.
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

}
