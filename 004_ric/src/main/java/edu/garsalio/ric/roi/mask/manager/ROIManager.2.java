package edu.garsalio.ric.roi.mask.manager;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.ClusterRejectionData;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.ClusterStat;
import edu.garsalio.ric.roi.ColorManager;
import edu.garsalio.ric.roi.ROIMaskManager;
import edu.garsalio.ric.roi.mask.buffers.AbstractROIBuffer;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboard;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboardUser;
import edu.garsalio.ric.roi.mask.display.ROIShape;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.LabelList;
import edu.garsalio.ric.volume.LabelManager;
import edu.garsalio.ric.volume.Volume;
import java.util.Map;

public class ROIManager implements ROIMaskManager, ColorManager, LabelManager {
	private static final long[] MASKS = AbstractROIBuffer.getMasks();
	
	private AbstractROIBuffer roiBuffer;
	private ROIListener listener;
	
	private ROIShape[] axialROIShape;
	private ROIShape[] coronalROIShape;
	private ROIShape[] sagittalROIShape;

	private ROIShape[] axialROIShapeSurface;
	private ROIShape[] coronalROIShapeSurface;
	private ROIShape[] sagittalROIShapeSurface;
	
	private final ROIUser user;
	private boolean editingDisabled;
	private int axialSelectedSlice;
	private int coronalSelectedSlice;
	
	private int currentROI;
	private int sagittalSelectedSlice;
	
	private int[] xyBuffer;
	
	private int[] xzBuffer;
	private int[] yzBuffer;

	private final Map<Integer, Solid> solidShapeMap;
	
	private final LabelList labels;
	private final ROIClipboard editClipboard;
	private final ROIClipboard undoClipboard;
	private final byte[][] axialROIShapeData;
	private final byte[][] coronalROIShapeData;
	private final byte[][] sagittalROIShapeData;
	
	private final byte[][] axialROIShapeDataSurface;
	private final byte[][] coronalROIShapeDataSurface;
	private final byte[][] sagittalROIShapeDataSurface;
	
	private final int xDim;
	private final int yDim;
	private final int zDim;
	
	
	@Override
	public void addShape2D(Coordinate startPoint, int sliceDirection, int sizeX, int sizeY, int sizeZ, double originalSize, boolean isSquare, boolean isCircle) {
		// This is read before willUseROI(currentROI) runs, so it reflects whether this ROI's bit
		// was in the used mask before this call. Only in that case is a Solid recorded below.
		boolean addShape = ((roiBuffer.getUsed() & MASKS[currentROI]) == 0L);
		willUseROI(currentROI);
		

		if (isSquare) {
			// The bounds are asymmetric so that even sizes still cover exactly size voxels. For
			// sizeX=5, min=-round(2.5)=-3 and max=5-3-1=1, giving five diffs from -3 to 1. Because
			// diff is start minus counter, that covers columns start-1 to start+3. For sizeX=4 the
			// range is -2 to 1.
			int sizeXfMin = -(int)Math.round(sizeX/2.0);
			int sizeYfMin = -(int)Math.round(sizeY/2.0);
			int sizeZfMin = -(int)Math.round(sizeZ/2.0);
			
			int sizeXfMax = sizeX + sizeXfMin - 1;
			int sizeYfMax = sizeY + sizeYfMin - 1;
			int sizeZfMax = sizeZ + sizeZfMin - 1;
			
			if (sliceDirection == 0) {
				willChangeROI(new ImageBounds(0, xDim-2, 0, yDim-2, startPoint.zInt, startPoint.zInt), false, sliceDirection);

				// The loops stop at xDim-2 and yDim-2, the same inclusive extent given to
				// willChangeROI above.
				for (int ctrY=0; ctrY<yDim-1; ctrY++) {
					for (int ctrX=0; ctrX<xDim-1; ctrX++) {
						// This is a row-major voxel index. With xDim=yDim=256, voxel (1,2,3) gives
						// 1+256*(2+256*3)=197121.
						int offset = ctrX+(xDim*(ctrY+(yDim*startPoint.zInt)));
						long maskData = roiBuffer.getCurrent(offset);
						// One value is saved for every voxel in the bounds, changed or not, in the
						// same z-y-x order as the region passed to willChangeROI. This keeps the
						// saved values aligned with that region.
						undoClipboard.put(maskData);

						double diffX = startPoint.xInt - ctrX;
						double diffY = startPoint.yInt - ctrY;
						double diffZ = 0;

						if (diffX >= sizeXfMin & diffX <= sizeXfMax & diffY >= sizeYfMin & diffY <= sizeYfMax & diffZ >= sizeZfMin & diffZ <= sizeZfMax) {
							maskData |= MASKS[currentROI];
						}
						roiBuffer.putCurrent(offset, maskData);
					}
				}
			}
			else if (sliceDirection == 1) {
				willChangeROI(new ImageBounds(0, xDim-2, startPoint.yInt, startPoint.yInt, 0, zDim-2), false, sliceDirection);

				for (int ctrZ=0; ctrZ<zDim-1; ctrZ++) {
					for (int ctrX=0; ctrX<xDim-1; ctrX++) {
						int offset = ctrX+(xDim*(startPoint.yInt+(yDim*ctrZ)));
						long maskData = roiBuffer.getCurrent(offset);
						undoClipboard.put(maskData);

						double diffX = startPoint.xInt - ctrX;
						double diffY = 0;
						double diffZ = startPoint.zInt - ctrZ;

						if (diffX >= sizeXfMin & diffX <= sizeXfMax & diffY >= sizeYfMin & diffY <= sizeYfMax & diffZ >= sizeZfMin & diffZ <= sizeZfMax) {
							maskData |= MASKS[currentROI];
						}
						roiBuffer.putCurrent(offset, maskData);
					}
				}
			}
			else if (sliceDirection == 2) {
				willChangeROI(new ImageBounds(startPoint.xInt, startPoint.xInt, 0, yDim-2, 0, zDim-2), false, sliceDirection);

				for (int ctrZ=0; ctrZ<zDim-1; ctrZ++) {
					for (int ctrY=0; ctrY<yDim-1; ctrY++) {
						int offset = startPoint.xInt+(xDim*(ctrY+(yDim*ctrZ)));
						long maskData = roiBuffer.getCurrent(offset);
						undoClipboard.put(maskData);

						double diffX = 0;
						double diffY = startPoint.yInt - ctrY;
						double diffZ = startPoint.zInt - ctrZ;

						if (diffX >= sizeXfMin & diffX <= sizeXfMax & diffY >= sizeYfMin & diffY <= sizeYfMax & diffZ >= sizeZfMin & diffZ <= sizeZfMax) {
							maskData |= MASKS[currentROI];
						}
						roiBuffer.putCurrent(offset, maskData);
					}
				}
			}
		}
		else if (isCircle) {
			Coordinate startCoor = new Coordinate();
			Coordinate currentCoor = new Coordinate();
			
			Volume volume = (Volume)user.getBaseVolume();
			double xSize = volume.getXSize();
			double ySize = volume.getYSize();
			double zSize = volume.getZSize();

			// The circle test works in physical units. Voxel indices are scaled by the voxel size,
			// so voxel x=10 with xSize=0.5 sits at 5.0. The radius (originalSize) is compared in
			// those same units.
			startCoor.setValues(startPoint.xInt*xSize, startPoint.yInt*ySize, startPoint.zInt*zSize);

			double radius = originalSize;
			
			if (sliceDirection == 0) {
				willChangeROI(new ImageBounds(0, xDim-2, 0, yDim-2, startPoint.zInt, startPoint.zInt), false, sliceDirection);

				for (int ctrY=0; ctrY<yDim-1; ctrY++) {
					for (int ctrX=0; ctrX<xDim-1; ctrX++) {
						int offset = ctrX+(xDim*(ctrY+(yDim*startPoint.zInt)));
						long maskData = roiBuffer.getCurrent(offset);
						undoClipboard.put(maskData);

						currentCoor.setValues(ctrX*xSize, ctrY*ySize, startPoint.zInt*zSize);

						// The comparison is inclusive, so voxels exactly at the radius are added.
						if (startCoor.distance(currentCoor) <= radius) {
							maskData |= MASKS[currentROI];
						}

						roiBuffer.putCurrent(offset, maskData);
					}
				}
			}
			else if (sliceDirection == 1) {
				willChangeROI(new ImageBounds(0, xDim-2, startPoint.yInt, startPoint.yInt, 0, zDim-2), false, sliceDirection);

				for (int ctrZ=0; ctrZ<zDim-1; ctrZ++) {
					for (int ctrX=0; ctrX<xDim-1; ctrX++) {
						int offset = ctrX+(xDim*(startPoint.yInt+(yDim*ctrZ)));
						long maskData = roiBuffer.getCurrent(offset);
						undoClipboard.put(maskData);
						
						currentCoor.setValues(ctrX*xSize, startPoint.yInt*ySize, ctrZ*zSize);

						if (startCoor.distance(currentCoor) <= radius) {
							maskData |= MASKS[currentROI];
						}

						roiBuffer.putCurrent(offset, maskData);
					}
				}
			}
			else if (sliceDirection == 2) {
				willChangeROI(new ImageBounds(startPoint.xInt, startPoint.xInt, 0, yDim-2, 0, zDim-2), false, sliceDirection);

				for (int ctrZ=0; ctrZ<zDim-1; ctrZ++) {
					for (int ctrY=0; ctrY<yDim-1; ctrY++) {
						int offset = startPoint.xInt+(xDim*(ctrY+(yDim*ctrZ)));
						long maskData = roiBuffer.getCurrent(offset);
						undoClipboard.put(maskData);

						currentCoor.setValues(startPoint.xInt*xSize, ctrY*ySize, ctrZ*zSize);

						if (startCoor.distance(currentCoor) <= radius) {
							maskData |= MASKS[currentROI];
						}

						roiBuffer.putCurrent(offset, maskData);
					}
				}
			}
		}
		
		finishedChangingROI("added", MASKS[currentROI], -1);
		
		if (addShape) {
			// Shape code 1 marks a square and 0 a circle.
			Solid solid = new Solid(originalSize, (isSquare) ? 1 : 0);
			solidShapeMap.put(currentROI, solid);
		}
	}
	
	@Override
	public void clear() {
		for (int ctr=0; ctr<roiBuffer.getMaximumColors(); ctr++) {
			axialROIShape[ctr].clear();
			coronalROIShape[ctr].clear();
			sagittalROIShape[ctr].clear();
			axialROIShapeSurface[ctr].clear();
			coronalROIShapeSurface[ctr].clear();
			sagittalROIShapeSurface[ctr].clear();
			
			axialROIShapeData[ctr] = coronalROIShapeData[ctr] = sagittalROIShapeData[ctr] = null;
			axialROIShapeDataSurface[ctr] = coronalROIShapeDataSurface[ctr] = sagittalROIShapeDataSurface[ctr] = null;
		}
		
		// After this the listener and shape arrays are null, so any later call that reaches them
		// throws NullPointerException.
		listener = null;
		sagittalROIShape = coronalROIShape = axialROIShape = sagittalROIShapeSurface = coronalROIShapeSurface = axialROIShapeSurface = null;
		yzBuffer = xzBuffer = xyBuffer = null;
	}
	
	@Override
	public void clear(long mask, boolean skipResetClipboards, boolean sameThread) {
		// These inclusive bounds span the whole volume, one voxel further on each axis than the
		// drawing loops reach.
		clearRegion(new ImageBounds(0, xDim-1, 0, yDim-1, 0, zDim-1), mask, skipResetClipboards, sameThread);
	}
	
	@Override
	public void clear(int xMin, int xMax, int yMin, int yMax, int zMin, int zMax, long mask, boolean skipResetClipboards, boolean sameThread) {
		clearRegion(new ImageBounds(xMin, xMax, yMin, yMax, zMin, zMax), mask, skipResetClipboards, sameThread);
	}
	
	
	@Override
	public void clearSelected(boolean skipResetClipboards) {
		clearRegion(new ImageBounds(0, xDim-1, 0, yDim-1, 0, zDim-1), roiBuffer.getSelected(), skipResetClipboards, false);
	}
	
	@Override
	public void clearSelected(int xMin, int xMax, int yMin, int yMax, int zMin, int zMax, boolean skipResetClipboards, boolean sameThread) {
		// With sameThread the region is cleared directly on the calling thread instead of going
		// through clearRegion.
		if (sameThread) {
			doClearRegion(new ImageBounds(xMin, xMax, yMin, yMax, zMin, zMax), roiBuffer.getSelected(), skipResetClipboards);
		}
		else {
			clearRegion(new ImageBounds(xMin, xMax, yMin, yMax, zMin, zMax), roiBuffer.getSelected(), skipResetClipboards, false);
		}
		
	}
	
	@Override
	public void clearUsedROIs() {
		setUsedROIs(0, false);
	}
	
	@Override
	public void close2D(final int sliceNum, final int sliceDirection, final int kernel, final long mask) {
		Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				runClose2D(sliceNum, sliceDirection, kernel, mask);
			}
		}, "ROIManager.close2D() Thread");
		workThread.start();
	}
	
	public void runClose2D(int sliceNum, int sliceDirection, int kernel, long mask) {
		// Closing is dilation followed by erosion with the same kernel. Swapping the order would
		// give an opening instead.
		doDilate2D(sliceNum, sliceDirection, kernel, true, mask);
		doErode2D(sliceNum, sliceDirection, kernel, false, mask);
	}
	
	@Override
	public void close3D(final int kernel, final long mask) {
		// Unlike dilate3D, which builds this buffer on its worker thread, close3D builds it on the
		// caller's thread before the worker starts.
		makeROIFileBuffer3D();
		Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				runClose3D(kernel, mask);
			}
		}, "ROIManager.close3D() Thread");
		workThread.start();
	}
	
	public void runClose3D(int kernel, long mask) {
		doDilate3D(kernel, true, mask);
		doErode3D(kernel, false, mask);
	}
	
	
	@Override
	public void copy(boolean sameThread) {
		// The listener must implement ROIClipboardUser, or this cast throws ClassCastException.
		editClipboard.setCurrentUser((ROIClipboardUser)listener);
		editClipboard.setCopyMask(roiBuffer.getSelected(), roiBuffer.getMaximumColors());
		
		if (user.isMultiSliceMode()) {
			if (sameThread) {
				// A 4D copy records the series length; otherwise the clipboard holds a single
				// volume.
				if (isUsing4dROI()) {
					editClipboard.setDimensions(getXDim(), getYDim(), getZDim(), roiBuffer.getSeriesLength(), user.getBaseVolume().getXSize(), user.getBaseVolume().getYSize(), user.getBaseVolume().getZSize(), user.getOrigin());
					doCopySeries();
				}
				else {
					editClipboard.setDimensions(getXDim(), getYDim(), getZDim(), 1, user.getBaseVolume().getXSize(), user.getBaseVolume().getYSize(), user.getBaseVolume().getZSize(), user.getOrigin());
					doCopy();
				}
			}
			else {
				Thread workThread = new Thread(new Runnable() {
					@Override
					public void run() {
						if (isUsing4dROI()) {
							editClipboard.setDimensions(getXDim(), getYDim(), getZDim(), roiBuffer.getSeriesLength(), user.getBaseVolume().getXSize(), user.getBaseVolume().getYSize(), user.getBaseVolume().getZSize(), user.getOrigin());
							doCopySeries();
						}
						else {
							editClipboard.setDimensions(getXDim(), getYDim(), getZDim(), 1, user.getBaseVolume().getXSize(), user.getBaseVolume().getYSize(), user.getBaseVolume().getZSize(), user.getOrigin());
							doCopy();
						}
					}
				}, "ROIManager.copy() Thread");
				workThread.start();
			}
		}
		else {
			roiBuffer.rewind();
			editClipboard.initializePutting();
			// Editing stays disabled from initializePutting until finishPutting, while the
			// clipboard is filled.
			editingDisabled = true;

			editClipboard.setCopyType(0);
			int sliceDirection = user.getSliceDirection();
			int zMin = 0;
			int zMax;
			int yMin = 0;
			int yMax;
			int xMin = 0;
			int xMax;
			xMax = xDim-1;
			yMax = yDim-1;
			zMax = zDim-1;

			// restrict the copied region to the selected slice of the current view
			if (sliceDirection == 0) {
				zMin = zMax = axialSelectedSlice;
				editClipboard.setDimensions(getXDim(), getYDim(), user.getBaseVolume().getXSize(), user.getBaseVolume().getYSize());
			}
			else if (sliceDirection == 1) {
				yMin = yMax = coronalSelectedSlice;
				editClipboard.setDimensions(getXDim(), getZDim(), user.getBaseVolume().getXSize(), user.getBaseVolume().getZSize());
			}
			else if (sliceDirection == 2) {
				xMin = xMax = sagittalSelectedSlice;
				editClipboard.setDimensions(getYDim(), getZDim(), user.getBaseVolume().getYSize(), user.getBaseVolume().getZSize());
			}

			for (int ctrZ=zMin; ctrZ<=zMax; ctrZ++) {
				for (int ctrY=yMin; ctrY<=yMax; ctrY++) {
					for (int ctrX=xMin; ctrX<=xMax; ctrX++) {
						editClipboard.put(roiBuffer.getCurrent(ctrX+(xDim*(ctrY+(yDim*ctrZ)))));
					}
				}
			}

			editClipboard.finishPutting();
			editingDisabled = false;
		}
		
		editClipboard.setLabels(labels.getLabelModelCopy());
	}
	
	@Override
	public void deselectAll() {
		deselectAll(true);
	}
	
	@Override
	public void dilate2D(final int sliceNum, final int sliceDirection, final int kernel, final long mask) {
		Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				runDilate2D(sliceNum, sliceDirection, kernel, mask);
			}
		}, "ROIManager.dilate2D() Thread");
		workThread.start();
	}
	
	public void runDilate2D(int sliceNum, int sliceDirection, int kernel, long mask) {
		doDilate2D(sliceNum, sliceDirection, kernel, true, mask);
	}
	
	@Override
	public void dilate3D(final int kernel, final long mask) {
		Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				runDilate3D(kernel, mask);
			}
		}, "ROIManager.dilate3D() Thread");
		workThread.start();
	}
	
	public void runDilate3D(int kernel, long mask) {
		makeROIFileBuffer3D();
		doDilate3D(kernel, true, mask);
	}
	
	@Override
	public void doClusterROI(ClusterRejectionData data, int[] clusterDataMap, Map<Integer, ClusterStat> clusterMap, long colorMask, long clearMask, int increaseColors) {
		ImageBounds bounds = new ImageBounds(0, xDim-2, 0, yDim-2, 0, zDim-2);

		ProgressMeter pb = user.makeProgressMeter();
		pb.setDescription("Making ROI");
		// Colors are only grown when more are requested than the buffer currently holds.
		boolean doIncreaseColors = increaseColors > roiBuffer.getMaximumColors();
		
		pb.start(bounds.getMinZ(), bounds.getMinZ(), bounds.getMaxZ(), doIncreaseColors);
		
		if (doIncreaseColors) {
			pb.setIndeterminateMode(true);
			increaseColors(increaseColors);
			pb.setIndeterminateMode(false);
		}
		
		if (colorMask != 0) {
			for (int ctr=0; ctr<roiBuffer.getMaximumColors(); ctr++) {
				// Bit ctr of colorMask selects ROI ctr, so 0b101 marks ROIs 0 and 2. The limit is
				// read after increaseColors, so any newly added colors are included.
				if (((colorMask>>>ctr)&0x1) == 1) {
					willUseROI(ctr);
				}
			}
		}
		else {
			willUseROI(currentROI);
		}
		
		willChangeROI(bounds, false, 0);

		for (int ctrZ=bounds.getMinZ(); ctrZ<=bounds.getMaxZ(); ctrZ++) {
			pb.setValue(ctrZ);
			
			for (int ctrY=bounds.getMinY(); ctrY<=bounds.getMaxY(); ctrY++) {
				for (int ctrX=bounds.getMinX(); ctrX<=bounds.getMaxX(); ctrX++) {
					int offsetROI = ctrX+(xDim*(ctrY+(yDim*ctrZ)));
					long oldMaskData = roiBuffer.getCurrent(offsetROI);
					undoClipboard.put(oldMaskData);

					int label = data.buffer.get(offsetROI);
					// Every label value in data.buffer must index into clusterDataMap. A cluster
					// id absent from clusterMap yields null, and that voxel only loses its
					// clearMask bits.
					int clusterId = clusterDataMap[label];
					ClusterStat cluster = clusterMap.get(clusterId);

					// The clearMask bits are dropped from every voxel in the bounds before any
					// cluster color is added. For example, old=0b0110 with clearMask=0b0010 gives
					// 0b0100, and a cluster with roiColor 0 then yields 0b0101.
					long roiData = (oldMaskData&~clearMask);

					if (cluster != null) {
						int roiIndex = currentROI;
						// A roiColor of -1 means the cluster goes to the current ROI.
						if (cluster.roiColor != -1) {
							roiIndex = cluster.roiColor;
						}
						roiData |= MASKS[roiIndex];
					}

					roiBuffer.putCurrent(offsetROI, roiData);
				}
			}
		}
		
		updateUsedROIs(clearMask);
		// With no explicit colorMask, only the current ROI is reported as changed.
		finishedChangingROI("created", (colorMask != 0) ? colorMask : MASKS[currentROI], -1);
		
		pb.setValue(pb.getMax());
	}
	
	@Override
	public void doFilterClusterROI(ClusterRejectionData crd, int roiColor) {
		ImageBounds bounds = new ImageBounds(0, xDim-2, 0, yDim-2, 0, zDim-2);

		willChangeROI(bounds, false, 0);
		
		ProgressMeter pb = user.makeProgressMeter();
		
		pb.setDescription("Filtering ROI");
		pb.start(bounds.getMinZ(), bounds.getMinZ(), bounds.getMaxZ());

		for (int ctrZ=bounds.getMinZ(); ctrZ<=bounds.getMaxZ(); ctrZ++) {
			pb.setValue(ctrZ);
			
			for (int ctrY=bounds.getMinY(); ctrY<=bounds.getMaxY(); ctrY++) {
				for (int ctrX=bounds.getMinX(); ctrX<=bounds.getMaxX(); ctrX++) {
					int offsetROI = ctrX+(xDim*(ctrY+(yDim*ctrZ)));
					long oldMaskData = roiBuffer.getCurrent(offsetROI);
					undoClipboard.put(oldMaskData);

					int value = crd.buffer.get(offsetROI);
					// Only voxels whose value is not in crd.contains lose the roiColor bit; the
					// rest are not written. Undo still saves every voxel in the bounds.
					if (!crd.contains[value]) {
						roiBuffer.putCurrent(offsetROI, oldMaskData&~MASKS[roiColor]);
					}
				}
			}
		}

		finishedChangingROI("filtered", MASKS[roiColor], -1);
		pb.setValue(pb.getMax());
	}
}
