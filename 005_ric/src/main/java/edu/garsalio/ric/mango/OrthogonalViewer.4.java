package edu.garsalio.ric.mango;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIClipboardUser;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.visualization.surface.MangoSurfaceViewer;
import edu.garsalio.ric.visualization.surface.SurfaceRenderer;
import edu.garsalio.ric.visualization.surface.io.SurfaceIOListener;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.VoxelDimensions;
import java.awt.event.KeyListener;
import java.awt.geom.GeneralPath;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

public class OrthogonalViewer extends BasicViewer implements ImageStatsUser, KeyListener,
	VolumeUser,
	VolumeListener,
	ROIClipboardUser,
	ViewerController,
	LOIShapeUser,
	POIUser,
	Capturable,
	MangoSurfaceViewer,
	SurfaceIOListener
{
	private ViewerFrame frame;
	private Mango mango;
	private ToolBox toolBox;
	private SurfaceRenderer surfaceRender;
	private ToolBoxState toolBoxState;
	private File roiFileGZIP;
	private Operation startOperation;
	private boolean backgroundLoadRangeCheck;
	protected boolean revertingToSaved;

	/**
	 * 0 flips left-right, 1 flips anterior-posterior, and any other value flips superior-inferior.
	 */
	public void flipAlongAxis(int flipType) {
		if(volume != null) {
			if(flipType == 0)
				volume.flipLR();
			else if(flipType == 1)
				volume.flipAP();
			else
				volume.flipSI();
		}
		
		// The origin is read again after the flip so screen coordinates follow the volume's
		// current origin.
		screenVol.originImage = volume.getOrigin();
		updateOriginDiff();
		
		if(frame != null)
			frame.updateMenu();
		
		updateScreenSlices();
		paintAllSlices();
	}
	
	/**
	 * Unlike the single-argument form, this leaves the screen origin as it is.
	 */
	public void flipAlongAxis(Volume aVolume, int flipType) {
		if(aVolume != null) {
			if(flipType == 0)
				aVolume.flipLR();
			else if(flipType == 1)
				aVolume.flipAP();
			else
				aVolume.flipSI();
		}
		
		if(frame != null)
			frame.updateMenu();
		
		updateScreenSlices();
		paintAllSlices();
	}
	
	public ToolBoxState getToolBoxState() {
		return toolBoxState;
	}
	
	public Object getToolBoxStateObj() {
		return toolBoxState;
	}
	
	public SurfaceRenderer getSurfaceRenderer() {
		return surfaceRender;
	}
	
	public void initializeToolBoxState() {
		screenVol.originImage = volume.getOrigin();
		updateOriginDiff();
		toolBoxState.baseVol = screenVol;
		toolBoxState.screenVol = screenVol;
		// An empty or inverted display range is recomputed before it is copied into the screen
		// window.
		if(volume.getDisplayMax() <= volume.getDisplayMin())
			volume.findDisplayRange();
		screenVol.setScreenMin(volume.getDisplayMin());
		screenVol.setScreenMax(volume.getDisplayMax());
		toolBoxState.viewer = this;
	}
	
	public void updateScreenRatio() {
		if(toolBox.isGlobal())
			toolBox.setGlobalScreenRatio(255.0 / (toolBox.getScreenMax() - toolBox.getScreenMin()));
		else
			screenVol.updateScreenRatio();
	}
	
	public double getScreenRatio() {
		if(toolBox.isGlobal())
			return toolBox.getGlobalScreenRatio();
		return screenVol.getScreenRatio();
	}
	
	/**
	 * The flag is ignored.
	 */
	public void updateScreenRatio(boolean local) {
		updateScreenRatio();
	}
	
	/**
	 * When the toolbox is global, its range overrides the per-volume window.
	 */
	public double getScreenSliceMax() {
		if(toolBox.isGlobal())
			return toolBox.getScreenMax();
		return screenVol.getScreenMax();
	}
	
	public double getScreenSliceMin() {
		if(toolBox.isGlobal())
			return toolBox.getScreenMin();
		return screenVol.getScreenMin();
	}
	
	public void volumeTimepointChanged(Volume volume) {
		// Only a change to this viewer's own volume counts, and only when the timeseries range is
		// not fixed. The window is then reset to that timepoint's full range.
		if(toolBox.isUsingFixedTimeseriesRange() || screenVol.getVolume() != volume)
			return;
		
		volume.findMaxMinFast();
		volume.updateMaxMin(null);

        screenVol.setScreenMin(volume.getImageMin());
        screenVol.setScreenMax(volume.getImageMax());
		
		screenVol.updateScreenRatio();
		toolBox.updateCurrentState();
	}
	
	public void reinitializeScreenValues() {
		updateOrigin();
		screenVol.lutManager.initLUT();
		screenVol.setScreenMin(volume.getImageMin());
		screenVol.setScreenMax(volume.getImageMax());
		
		screenVol.updateScreenRatio();
		toolBox.updateCurrentState();
		
		// Display values are written back only once the viewer is initialized. The header is
		// marked dirty unless the change came from a revert or a background range check.
		if(isViewerInitialized()) {
			volume.setDisplayValues(screenVol.getScreenMax(), screenVol.getScreenMin());
			if(!revertingToSaved && !backgroundLoadRangeCheck)
				volume.setHeaderAsDirty();
		}
		// Both flags apply to a single call and are cleared every time.
		revertingToSaved = false;
		backgroundLoadRangeCheck = false;
		
		updateScreenSlices();
		paintAllSlices();
	}
	
	public boolean isInWorkingState() {
		// A surface build in progress also counts as busy.
		return super.isInWorkingState() || (surfaceRender != null && surfaceRender.isBuilding());
	}
	
	public boolean isReady() {
		return isViewerInitialized() && isImageLoaded();
	}
	
	public boolean loiManagersHaveBeenUsed() {
		return loiManagerAxial.isUsed() || loiManagerCoronal.isUsed() || loiManagerSagittal.isUsed();
	}
	
	public boolean loiManagersHaveShapes() {
		return loiManagerAxial.hasShapes() || loiManagerCoronal.hasShapes() || loiManagerSagittal.hasShapes();
	}
	
	public boolean canWriteROIFile() {
		// This tests whether the managers have been used, not whether they hold content.
		// isROIEmpty decides whether anything is actually written.
		return (roiBuffer != null || loiManagersHaveBeenUsed() || poiManager.isUsed());
	}
	
	public boolean isROIEmpty() {
		return ((roiBuffer == null || roiManager.isEmpty()) && !loiManagersHaveShapes() && !poiManager.hasPoints());
	}
	
	public void importROICompleted(Volume importVolume, Coordinate firstCoordFound) {
		if(importVolume != null)
			importVolume.clearImage();
		// An all-zero coordinate is treated as "nothing found", and the cursor is left where it
		// is.
		if(firstCoordFound != null && !firstCoordFound.isAllZeros())
			setCurrentCoordinate(firstCoordFound, true, 0);
		
		importVolume = null;
		System.gc();
	}
	
	public void writeROI(File selectedFile) {
		// A null selection reuses the last ROI file, or creates one on first use. A non-null
		// selection becomes the new default.
		if(selectedFile == null) {
			selectedFile = roiFileGZIP;
			if(selectedFile == null) {
				makeROIGZIPFile();
				selectedFile = roiFileGZIP;
			}
		}else
			roiFileGZIP = selectedFile;
			
		String ext = ".nii.gz";
		String filename = selectedFile.getName();
		if(!filename.endsWith(ext)) {
			// Only the extension is checked, so "roi" becomes "roi.nii.gz" and "roi.nii" becomes
			// "roi.nii.nii.gz". roiFileGZIP already equals selectedFile here on both branches, so
			// building from it keeps the same parent and name.
			selectedFile = new File(roiFileGZIP.getParent(), roiFileGZIP.getName() + "." + "nii" + ".gz");
			roiFileGZIP = selectedFile;
		}
		
		// An empty ROI writes nothing. Any earlier file at this path is deleted, and the save is
		// still reported as successful.
		if(isROIEmpty()) {
			if(roiFileGZIP.exists())
				roiFileGZIP.delete();
			roiSaved(true, null);
			return;
		}
		
		final File file = selectedFile;
		Thread workThread = new Thread(new Runnable() {
			public void run() {
				// This check runs again on the worker thread. If it fails, the method returns
				// without calling roiSaved.
				if(!canWriteROIFile())
					return;
				startIndeterminateProgressBar();
				setNavigationDisabled(true);
				boolean isLittleEndian = volume.getImageType().isLittleEndian();
				byte[] poiBytes = poiManager.getData();
				byte[] axialBytes = loiManagerAxial.getData();
				byte[] coronalBytes = loiManagerCoronal.getData();
				byte[] sagittalBytes = loiManagerSagittal.getData();
				int extSize = 0;
				byte[] extensionData = null;
				if(poiBytes != null || axialBytes != null || coronalBytes != null || sagittalBytes != null) {
					// extension layout: size and code, then each block prefixed by its length, padded to 16 bytes
					if(poiBytes != null)
						extSize += poiBytes.length;
					extSize += 4;
					if(axialBytes != null)
						extSize += axialBytes.length;
					extSize += 4;
					if(coronalBytes != null)
						extSize += coronalBytes.length;
					extSize += 4;
					if(sagittalBytes != null)
						extSize += sagittalBytes.length;
					extSize += 4;
					extSize += 8;
					// Pads the total up to a multiple of 16. Example: no points, a 10-byte axial
					// block and no other lines gives 4 + 10 + 4 + 4 + 4 + 8 = 34, so 14 is added
					// for 48. A total that is already a multiple of 16 still gets a full 16 more.
					int diffIntegral = 16-extSize%16;
					extSize += diffIntegral;

					extensionData = new byte[extSize];
					ByteBuffer extensionBuf = ByteBuffer.wrap(extensionData);
					// The extension uses the same byte order as the image type written below.
					extensionBuf.order((isLittleEndian) ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);

					// The field order is fixed: total size, a zero code, then the points, axial,
					// coronal and sagittal blocks. An absent block is written as a zero length so
					// the later blocks stay in place. Padding bytes stay zero from the new array.
					extensionBuf.putInt(extSize);
					extensionBuf.putInt(0);
					
					if(poiBytes != null) {
						extensionBuf.putInt(poiBytes.length);
						extensionBuf.put(poiBytes);
					}else
						extensionBuf.putInt(0);
					
					if(axialBytes != null) {
						extensionBuf.putInt(axialBytes.length);
						extensionBuf.put(axialBytes);
					}else
						extensionBuf.putInt(0);
					
					if(coronalBytes != null) {
						extensionBuf.putInt(coronalBytes.length);
						extensionBuf.put(coronalBytes);
					}else
						extensionBuf.putInt(0);
					
					if(sagittalBytes != null) {
						extensionBuf.putInt(sagittalBytes.length);
						extensionBuf.put(sagittalBytes);
					}else
						extensionBuf.putInt(0);
				}

				int xDim = volume.getXDim();
				int yDim = volume.getYDim();
				int zDim = volume.getZDim();
				double xSize = volume.getXSize();
				double ySize = volume.getYSize();
				double zSize = volume.getZSize();

				Header header;
				int maxBitValue = 0;
				if(roiManager != null)
					maxBitValue = roiManager.findMaxBitValue();
				try {
					ImageDimensions id = new ImageDimensions(xDim + 1, yDim + 1, zDim + 1, 1);
					VoxelDimensions vd = new VoxelDimensions(xSize, ySize, zSize, 0.0);
					vd.setSpatialUnit(getBaseVolume().getVoxelDimensions().getSpatialUnit());
					vd.setTemporalUnit(getBaseVolume().getVoxelDimensions().getTemporalUnit());
					ImageType it = new ImageType(1, 3, 8, isLittleEndian);
					header = new Header(it, id, vd);
					header.setImageFile(file);
					header.setOrientation("XYZ+--");
					header.getImageRange().setDisplayMax(maxBitValue);
					header.getImageRange().setDisplayMin(0.0);
					header.getImageRange().setImageMax(maxBitValue);
					header.getImageRange().setImageMin(0.0);
					header.setCompression(true);
					// Outside world mode the source image's NIFTI orientation is copied, so the
					// ROI lines up with it.
					if(!isWorldMode())
						header.setNIFTIOrientation(volume.getHeaderCopy().getNIFTI());
					Volume vol = null;
					
					// Without a voxel ROI buffer a blank volume is written, so lines and points
					// are saved through the extension alone.
					if(roiBuffer != null) {
						vol = new Volume(header, file, null, new ByteBuffer[]{roiBuffer});
					}else {
						vol = new Volume(header, true);
					}

					vol.setExtension(extensionData);
					vol.setAsROIBuffer();
					vol.setOrigin(volume.getOrigin());

					ImageBounds ib = new ImageBounds(0, xDim - 1, 0, yDim - 1, 0, zDim - 1);

					vol.setImageDescription("Mango ROI");
					vol.writeFilesAs(file,
						it,
						0,
						volume.getOrientationString(),
						volume.getOrigin(),
						true,
						3,
						null,
						false,
						false,
						null,
						false,
						-1,
						true,
						false,
						false,
						false,
						0.0,
						false,
						false,
						false,
						ib,
						xSize,
						ySize,
						zSize,
						0.0,
						true
					);
					
					endIndeterminateProgressBar();
					setNavigationDisabled(false);
					
					roiSaved(true, null);
				}catch(Exception ex) {
					endIndeterminateProgressBar();
					setNavigationDisabled(false);
					
					roiSaved(false, null);
					Mango.getInstance().showErrorDialog("Problem writing file! \n" + ex.getMessage(), "ROI Export Error");
					ex.printStackTrace();
				}finally {
					if(roiManager != null)
						roiManager.setAsSaved();
					if(poiManager != null)
						poiManager.setDirtyState(false);
					if(loiManagerAxial != null)
						loiManagerAxial.setDirtyState(false);
					if(loiManagerCoronal != null)
						loiManagerCoronal.setDirtyState(false);
					if(loiManagerSagittal != null)
						loiManagerSagittal.setDirtyState(false);
				}
			}
		});

		workThread.start();
	}
	
	public void initializeCurrentROI() {
		super.initializeCurrentROI();
		if(roiBuffer != null) {
			mango.setRecentColor(roiManager.getCurrentROI());
			if(frame != null)
				frame.updateMenu();
		}
	}
	
	public void removeLOI(LOIShape shape) {
		int sliceDirection = shape.getSliceDirection();
		// 0 is axial, 1 is coronal, and any other value is sagittal.
		if(sliceDirection == 0)
			loiManagerAxial.removeLOI(shape);
		else if(sliceDirection == 1)
			loiManagerCoronal.removeLOI(shape);
		else
			loiManagerSagittal.removeLOI(shape);
	}
	
	public void removePermanentLOI(LOIShape shape) {
		int sliceDirection = shape.getSliceDirection();
		// These permanent managers are a separate set from the editable ones in removeLOI.
		if(sliceDirection == 0)
			loiManagerAxialP.removeLOI(shape);
		else if(sliceDirection == 1)
			loiManagerCoronalP.removeLOI(shape);
		else
			loiManagerSagittalP.removeLOI(shape);
	}
	
	public void removePOI(POI poi) {
		poiManager.removePOI(poi);
	}
	
	public void removeSpecialPOI(POI poi) {
		poiManagerSpecial.removePOI(poi);
	}
	
	protected void initializeROIManager() {
		// A manager is created only when there is no start operation or it is a time operation. It
		// is sized to the current volume.
		if(startOperation == null || startOperation.isTimeOperation()) {
			roiManager = new ROIManager(
				this,
				mango.getEditClipboard(),
				volume.getXDim(),
				volume.getYDim(),
				volume.getZDim()
			);
			roiManager.setProgressBarListener(toolBox);
			roiManager.setCurrentROI(toolBox.getROIColor());
		}
	}
	
	public void pointChanged(POI point) {
		
	}
	
	public void pointDeleted(POI point) {
		super.pointDeleted(point);
		if(surfaceRender != null && surfaceRender.isSyncingShapes())
			surfaceRender.deleteROIPoint(point);
	}
	
	public void pointAdded(POI point) {
		super.pointAdded(point);
		if(surfaceRender != null && surfaceRender.isSyncingShapes()) {
			surfaceRender.addMarker(point);
			// The surface is redrawn after a marker is added.
			updateSurface();
		}
	}
	
	/**
	 * These call the superclass handlers rather than this class's overrides. The overrides would
	 * push the shape back to the surface renderer that created it.
	 */
	public POI addPointFromSurface(Coordinate coor, int color) {
		POI poi = new POI(coor.xInt, coor.yInt, coor.zInt, color);
		poiManager.addPOI(poi, true, false);
		super.pointAdded(poi);
		return poi;
	}
	
	public void removePointFromSurface(POI poi) {
		poiManager.removePOI(poi, true, false);
		super.pointDeleted(poi);
	}
	
	public LOIShape addLineFromSurface(Coordinate start, Coordinate end, int color, int dir) {
		GeneralPath path = new GeneralPath();
		LOIShape loi = null;
		// Direction 0 draws in x/y at slice z, direction 1 in x/z at slice y, and any other value
		// in y/z at slice x.
		if(dir == 0) {
			path.moveTo(start.xInt, start.yInt);
			path.lineTo(end.xInt, end.yInt);
			loi = new LOIShape(path.getPathIterator(null), start.zInt, color, null);
			loiManagerAxial.addLOI(loi);
		}else if(dir == 1) {
			path.moveTo(start.xInt, start.zInt);
			path.lineTo(end.xInt, end.zInt);
			loi = new LOIShape(path.getPathIterator(null), start.yInt, color, null);
			loiManagerCoronal.addLOI(loi);
		}else {
			path.moveTo(start.yInt, start.zInt);
			path.lineTo(end.yInt, end.zInt);
			loi = new LOIShape(path.getPathIterator(null), start.xInt, color, null);
			loiManagerSagittal.addLOI(loi);
		}
		if(loi != null) {
			loi.setUser(this);
			super.shapeAdded(loi);
		}
		return loi;
	}
	
	public void removeLineFromSurface(LOIShape loi) {
		if(loi == null)
			return;
		if(loi.getSliceDirection() == 0)
			loiManagerAxial.removeLOI(loi, false);
		else if(loi.getSliceDirection() == 1)
			loiManagerCoronal.removeLOI(loi, false);
		else
			loiManagerSagittal.removeLOI(loi, false);
		super.shapeDeleted(loi);
	}
	
	public void pointChangingStopped(POI point) {
		super.pointChangingStopped(point);
		if(surfaceRender != null && surfaceRender.isSyncingShapes())
			surfaceRender.updateROIPoint(point);
	}
	
	public void updateAllPoints() {
		super.updateAllPoints();
		if(surfaceRender != null && surfaceRender.isSyncingShapes())
			surfaceRender.updateAllROIPoints(poiManager.getAllPOIs());
	}
	
	public void updateAllLines() {
		super.updateAllLines();
		if(surfaceRender != null && surfaceRender.isSyncingShapes()) {
			LOIShape[][] axialShapes = loiManagerAxial.getAll();
			LOIShape[][] coronalShapes = loiManagerCoronal.getAll();
			LOIShape[][] sagittalShapes = loiManagerSagittal.getAll();
			Vector<LOIShape> allShapes = new Vector<LOIShape>();
			for(int ctr=0; ctr < axialShapes.length; ctr++) {
				// A null row is a slice with no shapes. Shapes are collected in axial, coronal,
				// sagittal order.
				if(axialShapes[ctr] == null)
					continue;
				for(int ctrInner=0; ctrInner < axialShapes[ctr].length; ctrInner++) {
					allShapes.add(axialShapes[ctr][ctrInner]);
				}
			}
			for(int ctr=0; ctr < coronalShapes.length; ctr++) {
				if(coronalShapes[ctr] == null)
					continue;
				for(int ctrInner=0; ctrInner < coronalShapes[ctr].length; ctrInner++) {
					allShapes.add(coronalShapes[ctr][ctrInner]);
				}
			}
			for(int ctr=0; ctr < sagittalShapes.length; ctr++) {
				if(sagittalShapes[ctr] == null)
					continue;
				for(int ctrInner=0; ctrInner < sagittalShapes[ctr].length; ctrInner++) {
					allShapes.add(sagittalShapes[ctr][ctrInner]);
				}
			}
			surfaceRender.updateAllROILines(allShapes.toArray(new LOIShape[allShapes.size()]));
		}
	}
	
	public void shapeChanged(LOIShape aShape) {
		super.shapeChanged(aShape);
		if(surfaceRender != null && surfaceRender.isSyncingShapes())
			surfaceRender.updateROILine(aShape);
	}
	
	public void shapeAdded(LOIShape aShape) {
		super.shapeAdded(aShape);
		if(surfaceRender != null && surfaceRender.isSyncingShapes())
			surfaceRender.addMarkerLine(aShape);
	}
}
