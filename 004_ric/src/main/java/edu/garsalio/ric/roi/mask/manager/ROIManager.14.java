package edu.garsalio.ric.roi.mask.manager;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.roi.ColorManager;
import edu.garsalio.ric.roi.ROIMaskManager;
import edu.garsalio.ric.roi.mask.buffers.AbstractROIBuffer;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboard;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboardUser;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.LabelList;
import edu.garsalio.ric.volume.LabelManager;
import edu.garsalio.ric.volume.VolumeData;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class ROIManager implements ROIMaskManager, ColorManager, LabelManager
{
	private ByteBuffer workBuffer;

	private ImageBounds undoBounds;
	
	private AbstractROIBuffer roiBuffer;
	
	private final ROIUser user;
	
	private boolean editingDisabled, hasRedo, hasUndo;
	
	private int currentROI, undoDirection;	
	
	private int[] xyBuffer;
	
	private final LabelList labels;
	
	private final ROIClipboard editClipboard, redoClipboard, undoClipboard;
	
	private final int xDim, yDim, zDim;
	
	private final int[] axialBuffer2, axialBuffer;
	
	private static final long[] MASKS = AbstractROIBuffer.getMasks();

	/**
	 * Changes one connected component of the label volume in the current ROI: dilates, erodes,
	 * copies, adds, removes, or keeps only it. Tests read the label snapshot in workBuffer, not
	 * the mask being written, so dilate and erode move the edge by one voxel per call.
	 */
	private void doSelectedComponentAction3D(Coordinate coordinate, boolean isInValueRange, boolean removeThis, boolean dilate, boolean erode, boolean copy, boolean isSmart, double min, double max)
	{
		VolumeData volData = new VolumeData(user);
		if (isInValueRange) willUseROI(currentROI);
		
		IntBuffer storageBuffer = workBuffer.asIntBuffer();
		
		int[] sliceMinusOne = axialBuffer, slice = xyBuffer, slicePlusOne = axialBuffer2;
		
		// These bounds match the non-copy loop limits (index 0 to dim-2), so the undo clipboard
		// gets exactly one word per voxel visited, with x varying fastest.
		if (!copy) willChangeROI(new ImageBounds(0, xDim - 2, 0, yDim - 2, 0, zDim - 2), false, 0);
		
		ProgressMeter pb = user.makeProgressMeter();
		pb.setDescription("Finding Region");

		boolean[] contains = null;
		
		// contains is indexed by the label stored at a voxel, not by voxel position, so one lookup
		// tells whether a voxel belongs to the found region.
		if (isInValueRange) contains = findSetOfConnectedValues3D(coordinate, isSmart, min, max, pb);
		else contains = findSetOfConnectedLabels3D(coordinate, pb);
		
		int xLimit, yLimit, zLimit;
		
		if (copy)
		{
			editClipboard.setCurrentUser((ROIClipboardUser)user);
			editClipboard.setCopyMask(MASKS[currentROI], roiBuffer.getMaximumColors());
			editClipboard.setDimensions(xDim, yDim, zDim, 1, user.getBaseVolume().getXSize(), user.getBaseVolume().getYSize(), user.getBaseVolume().getZSize());
			editClipboard.initializePutting();
			roiBuffer.rewind();
			editClipboard.setCopyType(1);
			
			xLimit = xDim;
			yLimit = yDim;
			zLimit = zDim;
		}
		else
		{
			xLimit = xDim - 1;
			yLimit = yDim - 1;
			zLimit = zDim - 1;
		}
		
		// Three z slices of labels are kept at once, so the loop can test the neighbours above and
		// below without rereading the buffer.
		storageBuffer.rewind();
		storageBuffer.get(slice);		

		if (dilate) pb.setDescription("Dilating");
		else if (erode) pb.setDescription("Eroding");
		else if (copy) pb.setDescription("Copying");
		else if (isInValueRange) pb.setDescription("Adding");
		else if (removeThis) pb.setDescription("Removing");				
		else pb.setDescription("Preserving");

		for (int ctrZ = 0, offsetROIZ; ctrZ < zLimit; ctrZ++)
		{			
			pb.setValue(ctrZ);
			
			offsetROIZ = xDim * yDim * ctrZ;
			
			// The last slice has no slice above it. The z+1 tests below are guarded by ctrZ < zDim
			// - 1, so the stale buffer is never read there.
			if (ctrZ < zDim - 1) storageBuffer.get(slicePlusOne);

			for (int ctrY = 0, offsetROI, offsetROIByteArray, offsetROIY; ctrY < yLimit; ctrY++)
			{
				offsetROIY = xDim * ctrY;
				
				for (int ctrX = 0; ctrX < xLimit; ctrX++)
				{										
					offsetROI = ctrX + offsetROIY;
					offsetROIByteArray = offsetROI + offsetROIZ;					
					long oldMaskData = roiBuffer.getCurrent(offsetROIByteArray);
					
					// The whole old mask word is saved, including other ROIs' bits, so undo
					// restores every ROI and not only the current one.
					if (!copy) undoClipboard.put(oldMaskData);
					if (dilate)
					{
						// Smart dilation also requires the voxel's intensity to lie in [min, max],
						// with both ends included.
						if (isSmart)
						{
							double current = volData.getValue(ctrX, ctrY, ctrZ);
				
							// Only voxels outside the region can grow into it. A voxel joins when
							// any of its six face neighbours is in the region.
							if (!contains[slice[offsetROI]])
							{
								if (ctrX > 0 && contains[slice[offsetROI - 1]]
									&& current >= min && current <= max)
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
								else if (ctrX < xDim - 1 && contains[slice[offsetROI + 1]]
									&& current >= min && current <= max)
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
								else if (ctrY > 0 && contains[slice[offsetROI - xDim]]
									&& current >= min && current <= max)
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
								else if (ctrY < yDim - 1 && contains[slice[offsetROI + xDim]]
									&& current >= min && current <= max)
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
								else if (ctrZ > 0 && contains[sliceMinusOne[offsetROI]]
									&& current >= min && current <= max)
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
								else if (ctrZ < zDim - 1 && contains[slicePlusOne[offsetROI]]
									&& current >= min && current <= max)
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
							}
						}
						else
						{
							if (!contains[slice[offsetROI]])
							{
								if (ctrX > 0 && contains[slice[offsetROI - 1]])
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);					
								else if (ctrX < xDim - 1 && contains[slice[offsetROI + 1]])
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);	
								else if (ctrY > 0 && contains[slice[offsetROI - xDim]])
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);	
								else if (ctrY < yDim - 1 && contains[slice[offsetROI + xDim]])
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
								else if (ctrZ > 0 && contains[sliceMinusOne[offsetROI]])							
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
								else if (ctrZ < zDim - 1 && contains[slicePlusOne[offsetROI]])												
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
							}
						}
					}
					else if (erode)
					{
						if (isSmart)
						{
							double current = volData.getValue(ctrX, ctrY, ctrZ);
							
							if (contains[slice[offsetROI]])
							{
								// Smart erosion clears a region voxel only if its intensity is
								// outside the open range: min or max themselves count as outside.
								if ((ctrX == 0 || ctrY == 0 || ctrZ == 0) && (current <= min || current >= max))									
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
								else if (ctrX > 0 && !contains[slice[offsetROI - 1]]
									&& (current <= min || current >= max))
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
								else if (ctrX < xDim - 1 && !contains[slice[offsetROI + 1]]
									&& (current <= min || current >= max))
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
								else if (ctrY > 0 && !contains[slice[offsetROI - xDim]]
									&& (current <= min || current >= max))
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
								else if (ctrY < yDim - 1 && !contains[slice[offsetROI + xDim]]
									&& (current <= min || current >= max))
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
								else if (ctrZ > 0 && !contains[sliceMinusOne[offsetROI]]
									&& (current <= min || current >= max))
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
								else if (ctrZ < zDim - 1 && !contains[slicePlusOne[offsetROI]]
									&& (current <= min || current >= max))
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
							}
						}
						else if (contains[slice[offsetROI]])
						{
							// Voxels on the low x, y or z faces are always eroded, because they
							// have no neighbour on that side.
							if (ctrX == 0 || ctrY == 0 || ctrZ == 0)
								roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);							
							else if (ctrX > 0 && !contains[slice[offsetROI - 1]])
								roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);					
							else if (ctrX < xDim - 1 && !contains[slice[offsetROI + 1]])
								roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);	
							else if (ctrY > 0 && !contains[slice[offsetROI - xDim]])
								roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);	
							else if (ctrY < yDim - 1 && !contains[slice[offsetROI + xDim]])
								roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
							else if (ctrZ > 0 && !contains[sliceMinusOne[offsetROI]])							
								roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
							else if (ctrZ < zDim - 1 && !contains[slicePlusOne[offsetROI]])											
								roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
						}
					}
					else if (copy)
					{
						// Voxels outside the region still write 0 so that the clipboard keeps one
						// entry per voxel, in position.
						if (contains[slice[offsetROI]]) editClipboard.put(oldMaskData);
						else editClipboard.put(0L);						
					}
					else if (isInValueRange)
					{
						if (contains[slice[offsetROI]]) roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
						else roiBuffer.putCurrent(offsetROIByteArray, oldMaskData);						
					}
					else if (!removeThis && (!contains[slice[offsetROI]])) roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);						
					else if (removeThis && (contains[slice[offsetROI]])) roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);	
				}				
			}

			// rotate the three slice buffers for the next z step
			int[] temp = sliceMinusOne;
			// The old lower slice buffer is reused as the target of the next read.
			sliceMinusOne = slice;
			slice = slicePlusOne;
			slicePlusOne = temp;
		}
		
		if (copy) editClipboard.finishPutting();
		else
		{
			if (dilate) finishedChangingROI("dilated", MASKS[currentROI], -1);
			else if (erode) finishedChangingROI("eroded", MASKS[currentROI], -1);
			else if (isInValueRange) finishedChangingROI("added", MASKS[currentROI], -1);
			else if (removeThis) finishedChangingROI("removed", MASKS[currentROI], -1);
			else finishedChangingROI("preserved", MASKS[currentROI], -1);
			
			updateUsedROIs(roiBuffer.getSelected());		
		}
		pb.setValue(pb.getMax());
	}	

	/**
	 * Swaps the current mask with the saved one, so calling it again redoes the change. The saved
	 * words are read back in the same loop order that undoDirection says they were stored in.
	 */
	private void doUndoROI()
	{
		setDirty(true);
		
		editingDisabled = true;

		// A series undo covers more than one time point, and each time point gets its own pass.
		boolean isSeriesUndo = undoBounds.getMinT() != undoBounds.getMaxT();
		
		boolean showProgressSeries = isSeriesUndo;
		boolean showProgress = !showProgressSeries && needsProgressMeter();
		ProgressMeter pb = null;
				
		if (showProgress)
		{			
			pb = user.makeProgressMeter();
			pb.setDescription("Undoing");
			if (undoDirection == 0) pb.start(0, 0, zDim);
			else if (undoDirection == 1) pb.start(0, 0, yDim);
			else pb.start(0, 0, xDim);
		}
		else if (showProgressSeries)
		{			
			pb = user.makeProgressMeter();
			pb.setDescription("Undoing");
			pb.start(0, 0, undoBounds.getMaxT());
		}

		updateROIBufferSeries(isSeriesUndo || isUsing4dROI());

		long currentByte, found = 0;

		ROIClipboard puttingClipboard, gettingClipboard;
		
		// The current contents are written into the other clipboard while restoring, which turns
		// this undo into a redo.
		if (hasUndo)
		{
			puttingClipboard = redoClipboard;
			gettingClipboard = undoClipboard;
		}
		else
		{
			puttingClipboard = undoClipboard;
			gettingClipboard = redoClipboard;
		}
		
		gettingClipboard.initializeGetting();
		puttingClipboard.initializePutting();
		
		hasRedo = hasUndo;
		hasUndo = !hasUndo;
		
		int tLoc;
		if (undoDirection == 0)
		{
			for (int ctrT = undoBounds.getMinT(); ctrT <= undoBounds.getMaxT(); ctrT++)
			{
				if (showProgressSeries) pb.setValue(ctrT);
				
				// Outside a series, a 4D ROI uses maxT; minT and maxT are equal here. A 3D ROI
				// always uses time point 0.
				if (isSeriesUndo) tLoc = ctrT;
				else if (isUsing4dROI()) tLoc = undoBounds.getMaxT();
				else tLoc = 0;
				
				for (int ctrZ = undoBounds.getMinZ(), offset; ctrZ <= undoBounds.getMaxZ(); ctrZ++)
				{
					if (showProgress) pb.setValue(ctrZ);
					for (int ctrY = undoBounds.getMinY(); ctrY <= undoBounds.getMaxY(); ctrY++)
					{							
						for (int ctrX = undoBounds.getMinX(); ctrX <= undoBounds.getMaxX(); ctrX++)
						{
							// Linear index with x fastest. For example, xDim=4, yDim=3 and (1,2,1)
							// gives 1 + 4*(2 + 3*1) = 21.
							offset = ctrX + (xDim * (ctrY + (yDim * ctrZ)));
							
							puttingClipboard.put(roiBuffer.get(offset, tLoc));
							currentByte = gettingClipboard.get();
							// found gathers every ROI bit present in the restored words. It is
							// used below to mark those ROIs as in use.
							found |= currentByte;
							roiBuffer.put(offset, tLoc, currentByte);
						}
					}
				}
			}
		}
		else if (undoDirection == 1)
		{
			for (int ctrT = undoBounds.getMinT(); ctrT <= undoBounds.getMaxT(); ctrT++)
			{
				if (showProgressSeries) pb.setValue(ctrT);
				
				if (isSeriesUndo) tLoc = ctrT;
				else if (isUsing4dROI()) tLoc = undoBounds.getMaxT();
				else tLoc = 0;
				
				// Order y, z, x must match how this clipboard was filled for direction 1.
				for (int ctrY = undoBounds.getMinY(), offset; ctrY <= undoBounds.getMaxY(); ctrY++)
				{
					if (showProgress) pb.setValue(ctrY);
					for (int ctrZ = undoBounds.getMinZ(); ctrZ <= undoBounds.getMaxZ(); ctrZ++)
					{
						for (int ctrX = undoBounds.getMinX(); ctrX <= undoBounds.getMaxX(); ctrX++)
						{
							offset = ctrX + (xDim * (ctrY + (yDim * ctrZ)));
							
							puttingClipboard.put(roiBuffer.get(offset, tLoc));							
							currentByte = gettingClipboard.get();
							found |= currentByte;
							roiBuffer.put(offset, tLoc, currentByte);
						}
					}
				}
			}
		}
		else if (undoDirection == 2)
		{
			for (int ctrT = undoBounds.getMinT(); ctrT <= undoBounds.getMaxT(); ctrT++)
			{
				if (showProgressSeries) pb.setValue(ctrT);
				
				if (isSeriesUndo) tLoc = ctrT;
				else if (isUsing4dROI()) tLoc = undoBounds.getMaxT();
				else tLoc = 0;
				
				// Order x, z, y must match how this clipboard was filled for direction 2.
				for (int ctrX = undoBounds.getMinX(), offset; ctrX <= undoBounds.getMaxX(); ctrX++)
				{
					if (showProgress) pb.setValue(ctrX);
					for (int ctrZ = undoBounds.getMinZ(); ctrZ <= undoBounds.getMaxZ(); ctrZ++)
					{
						for (int ctrY = undoBounds.getMinY(); ctrY <= undoBounds.getMaxY(); ctrY++)
						{
							offset = ctrX + (xDim * (ctrY + (yDim * ctrZ)));
							
							puttingClipboard.put(roiBuffer.get(offset, tLoc));														
							currentByte = gettingClipboard.get();
							found |= currentByte;
							roiBuffer.put(offset, tLoc, currentByte);
						}
					}
				}
			}			
		}
		
		gettingClipboard.finishGetting();
		puttingClipboard.finishPutting();

		String[] labels = gettingClipboard.getLabels();

		if (labels != null)
		{
			// The current labels go to the other clipboard before being overwritten, so a redo
			// restores them.
			puttingClipboard.setLabels(this.labels.getLabelModelCopy());

			for (int ctr = 0; ctr < labels.length; ctr++)
			{
				this.labels.setLabel(ctr, labels[ctr]);				
			}

			gettingClipboard.setLabels(null);			
		}
		
		finishedChangingROI("undone", true, found, -1);
		
		deselectAll(true);
		
		// There is one ROI per bit of the 64-bit mask word.
		for (int ctr = 0; ctr < 64; ctr++)
		{
			if ((found & (1L << ctr)) != 0)
				willUseROI(ctr);
		}
		
		updateUsedROIs(getUsedMask() | found);

		if (showProgress || showProgressSeries) pb.setValue(pb.getMax());
	}	
}
