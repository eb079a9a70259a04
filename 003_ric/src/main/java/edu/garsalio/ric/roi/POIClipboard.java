/*
 * Holds a snapshot of the selected POIs taken from a POIManager and pastes copies back, rescaled
 * to the manager's current voxel size. copy stores an array of POI chains linked axially, along
 * with the source voxel sizes and the slice context. paste reads pois, so it must only run after a
 * copy. Pasting either restores every point at its rescaled location or, in single-slice mode,
 * moves only the points of the copied slice onto the slice now shown in the same direction.
 */
package edu.garsalio.ric.roi;

/**
 ** This class serves as a clipboard for moving POIs around within slices and
 ** across slices.
 **/

public class POIClipboard
	{
	/**
	 * Heads of chains joined through getNextAxial; entries 0 to numSlices-1 are read, and null
	 * entries are skipped as empty.
	 */
	private POI[] pois;
	private int numSlices;
	private int pasteColor;
	private int copyDirection, copySlice;
	private double xSize, ySize, zSize;
	private boolean singleSliceMode;

	public void copy(POIManager manager, int slices, double sizeX, double sizeY, 
		double sizeZ, boolean mode, int direction, int slice)
		{
		POI[] copiedPOIs = manager.getAllSelectedPOIsClone();

		pois = copiedPOIs;
		numSlices = slices;
		xSize = sizeX;
		ySize = sizeY;
		zSize = sizeZ;
		singleSliceMode = mode;
		copyDirection = direction;
		copySlice = slice;
		}

	public byte getCopyMask()
		{
		byte copyMask = 0;
		POI currentPOI;

		for(int ctr=0; ctr < numSlices; ctr++)
			{
			currentPOI = pois[ctr];

			while(currentPOI != null)
				{
				// Sets one bit per color index, so colors 0 and 2 give mask 5.
				copyMask = (byte)(copyMask | (1 << currentPOI.getColor()));

				currentPOI = currentPOI.getNextAxial();
				}
			}

		return copyMask;
		}

	public void paste(POIManager manager)
		{
		POI currentPOI, poiToAdd;
		double xLocMM, yLocMM, zLocMM;
		int xLoc, yLoc, zLoc, pasteSlice;

		manager.storeUndoCopy();

		if(singleSliceMode)
			{
			// copy direction: 0 = axial, 1 = coronal, otherwise sagittal
			if(copyDirection == 0)
				{
				pasteSlice = manager.getAxialSliceNumber();
				}
			else if(copyDirection == 1)
				{
				pasteSlice = manager.getCoronalSliceNumber();
				}
			else
				{
				pasteSlice = manager.getSagittalSliceNumber();
				}

			for(int ctr=0; ctr < numSlices; ctr++)
				{
				currentPOI = pois[ctr];

				while(currentPOI != null)
					{
					if(isCopySlice(currentPOI))
						{
						xLocMM = currentPOI.getX()*xSize;
						yLocMM = currentPOI.getY()*ySize;
						zLocMM = currentPOI.getZ()*zSize;

						// Index times source voxel size gives millimetres, which is divided by the
						// target size and truncated: index 10 at 2.0 mm into 1.5 mm voxels becomes
						// 13.
						xLoc = (int)(xLocMM / manager.getXSize());
						yLoc = (int)(yLocMM / manager.getYSize());
						zLoc = (int)(zLocMM / manager.getZSize());

						if(copyDirection == 0)
							{
							poiToAdd = currentPOI.copyAndPlace(xLoc, yLoc, pasteSlice);
							}
						else if(copyDirection == 1)
							{
							poiToAdd = currentPOI.copyAndPlace(xLoc, pasteSlice, zLoc);
							}
						else
							{
							poiToAdd = currentPOI.copyAndPlace(pasteSlice, yLoc, zLoc);
							}
					
						// A value of -1, set by setPasteColorAsCopyColor, keeps each copy's own
						// color; a pasteColor that was never set is 0.
						if(pasteColor != -1) poiToAdd.setColor(pasteColor);

						manager.addPOI(poiToAdd, false);
						}

					currentPOI = currentPOI.getNextAxial();
					}
				}
			}
		else
			{
			for(int ctr=0; ctr < numSlices; ctr++)
				{
				currentPOI = pois[ctr];

				while(currentPOI != null)
					{
					xLocMM = currentPOI.getX()*xSize;
					yLocMM = currentPOI.getY()*ySize;
					zLocMM = currentPOI.getZ()*zSize;
		
					xLoc = (int)(xLocMM / manager.getXSize());
					yLoc = (int)(yLocMM / manager.getYSize());
					zLoc = (int)(zLocMM / manager.getZSize());

					poiToAdd = currentPOI.copyAndPlace(xLoc, yLoc, zLoc);
					
					if(pasteColor != -1) poiToAdd.setColor(pasteColor);

					manager.addPOI(poiToAdd, false);
	
					currentPOI = currentPOI.getNextAxial();
					}
				}
			}
		}

	private boolean isCopySlice(POI poi)
		{
		int slice;

		if(copyDirection == 0)
			{
			slice = poi.getZ();
			}
		else if(copyDirection == 1)
			{
			slice = poi.getY();
			}
		else
			{
			slice = poi.getX();
			}

		// Compares the coordinate along copyDirection (Z, Y or X) with the slice recorded at copy
		// time.
		return slice == copySlice;
		}

	public void setPasteColor(int aColor)
		{
		pasteColor = aColor;
		}

	public void setPasteColorAsCopyColor()
		{
		pasteColor = -1;
		}

	public boolean hasContents()
		{
		return pois != null;
		}

	public void reset()
		{
		pois = null;
		}

	public boolean canPaste()
		{
		return hasContents();
		}
	}
