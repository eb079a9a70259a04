package edu.garsalio.ric.roi;

import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.utilities.ProgressBarListener;
import edu.garsalio.ric.volume.Volume;
import java.nio.ByteBuffer;

/**
 * Holds one mask byte per voxel in which bit n marks membership in ROI n, so at most 8 ROIs exist.
 * It runs 3D and per-slice morphology on the selected ROI bits.
 */
public class ROIManager implements ROIMaskManager
{
	public boolean hasUndo;
	public boolean hasRedo;
	public boolean isDirty; //if there have been any changes to the rois
	
	public boolean editingDisabled;
	
	private byte    usedROIs;		//one bit for each ROI (up to 8)
	private byte    selectedROIs;	//one bit for each ROI (up to 8)
	
	private int     xDim;
	private int     yDim;
	private int     zDim;
	
	private int     currentROI;
	
	private int[]        xyBuffer;
	private int[]        xzBuffer;
	private int[]        yzBuffer;
	
	private ByteBuffer maskBuffer;
	private ByteBuffer labelBuffer;
	
	private ROIManagerROI[]  rois;
	private ROIManagerUser   user;
	
	private ProgressBarListener pbListener;
	
	private ROIClipboard    undoClipboard;
	
	/**
	 * Bit value for ROI index 0..7. The last entry is 0x80 written as a signed byte.
	 */
	public final static byte[]  storedMask = new byte[] { 1, 2, 4, 8, 16, 32, 64, -128 };
	
	/**
	 * Thrown from the voxel loops once user.isClosing() is true. It is caught apart from other
	 * exceptions, so no error dialog is shown.
	 */
	class KillException extends Exception
	{
		private static final long serialVersionUID = 1;
		
		public KillException()
		{
			super();
		}
		
		public KillException(KillException e)
		{
			super(e);
		}
		
		@Override
		public String getMessage()
		{
			return "Process killed! " + super.getMessage();
		}
	}
	
	//in-place close operation: dilate, then erode
	public void close3D(final int kernel)
	{
		// Both steps run in order on one thread. Only the dilation records undo, so one undo
		// restores the mask from before the close.
		new Thread(new Runnable(){public void run(){
			doDilate3D(kernel,true);
			doErode3D(kernel,false);
		}}).start();
	}
	
	//in-place dilate operation
	public void dilate3D(final int kernel)
	{
		// Returns at once; the work runs on a new thread, with editingDisabled true while it runs.
		new Thread(new Runnable(){public void run(){
			doDilate3D(kernel, true);
		}}).start();
	}
	
	//in-place dilate operation
	public void doDilate3D(int kernel, boolean makeUndo)
	{
		ProgressBar pb       = null;
		
		try
		{
			int        i, j, ji, x, y, z, index, bit, counter;
			byte       maskByte;
			// Radius of the city-block diamond. Kernel 3 gives radius 1, which is the voxel plus
			// its 6 face neighbours. Kernel 5 gives radius 2, which is 25 voxels. Kernels 4 and 5
			// behave alike, and kernel 1 changes nothing.
			int kernRadius = kernel/2;
			
			// Every axis is scanned from 0 to dim-2 inclusive, so the last index on each axis is
			// never read or written here.
			int xMin = 0, yMin = 0, zMin = 0, xMax = xDim - 2 , yMax = yDim - 2, zMax = zDim - 2;
			
			
			// Growth is collected in labelBuffer while seeds are read from maskBuffer. Voxels
			// added in this pass therefore do not seed further growth within the same pass.
			ByteBuffer buff = labelBuffer;

			if (makeUndo)
			{
				user.resetAllClipboardsUndo();
				// Undo bytes are recorded in z, then y, then x order over these same bounds, one
				// byte per voxel, before anything is changed.
				setUndoDimensions(xMin,xMax,yMin,yMax,zMin,zMax,0);
				undoClipboard.initializePutting();
			}
			
			isDirty = true;
			hasUndo = true;
			hasRedo = false;
			editingDisabled = true;
		
			pb = new ProgressBar(pbListener, "Dilating");
			pb.init(0, 0, zDim);
			pb.setForceStart();
		
			//turn on the ROI edge automatically if we're not showing the ROI
			if (!user.isShowingROI())
				user.setShowROIEdge(true);
			
			clearStorageBuffer();
			
			counter = 0;
			
			for(z=zMin;z<=zMax;z++)
			{
				
				pb.setValue(z);
				
				for(y=yMin;y<=yMax;y++)
				{
					
					for(x=xMin;x<=xMax;x++)
					{
	
						// Checked for every voxel, so closing stops the work within one voxel's
						// neighbourhood.
						if(user.isClosing())
							throw(new KillException());
						
						// X varies fastest. For example, with xDim = yDim = 256, voxel (1,2,3) is
						// at 1 + 512 + 196608 = 197121.
						index = x + xDim*y + xDim * yDim * z;
						maskByte = maskBuffer.get(index);
						
						if (makeUndo) undoClipboard.put(maskByte);
						
						//Do we have any selected voxels here?
						for(bit=0; bit<8; bit++)
						{
							if((selectedROIs & storedMask[bit]) != 0)//a selected bit
							{
								if((maskByte & storedMask[bit]) != 0)//we have a selected ROI voxel here
								{
									//go through the neighborhood, add this bit to each voxel
									for(i=-1*kernRadius;i<=kernRadius;i++)
									{
										int zoffset = (z+i) * xDim * yDim;
									
										for(j=-1*kernRadius;j<=kernRadius;j++)
										{
											int yoffset = (y+j) * xDim;
										
											for(ji=-1*kernRadius;ji<=kernRadius;ji++)
											{
												//diamond-shaped kernel (city-block distance)
												if(Math.abs(j)+Math.abs(ji)+Math.abs(i) > kernRadius) continue;
										
												// Neighbours outside the scanned range are skipped,
												// so growth stops at dim-2 on each axis.
												if(x+ji >= 0 && x+ji <= xMax && y+j >= 0 && y+j <= yMax && z+i >= 0 && z+i <= zMax)
												{
													int buffIndex = (x+ji) + yoffset + zoffset;
													byte buffVoxel = buff.get(buffIndex);
													buff.put(buffIndex, (byte)(buffVoxel | storedMask[bit]));
													
												}
												
											}
										}
									}
								}
							}
						}
					}
				}
			}
			//merge the dilated voxels into the mask
			
			for(z=zMin;z<=zMax;z++)
			{
				
				int zoffset = xDim * yDim * z;
				
				for(y=yMin;y<=yMax;y++)
				{
					
					int yoffset = xDim * y;
					
					for(x=xMin;x<=xMax;x++)
					{
	
						index = x + yoffset + zoffset;
						maskByte = maskBuffer.get(index);
						
						// OR keeps every existing bit, including those of unselected ROIs.
						maskBuffer.put(index, (byte)(maskByte | buff.get(index)));
	
						
					}
				}
			}
	
			if (makeUndo) undoClipboard.finishPutting();
			
			editingDisabled = false;
			
			user.roiHasChanged(rois[currentROI],"dilated 3D");
					
		}
		catch(KillException e)
		{
			System.err.println("Error accessing work files!");
			System.err.println("Exception: "+e.getMessage());
			
			if(Volume.PRINT_STACK_TRACES)
				e.printStackTrace(System.err);
			
			editingDisabled = false;
		}
		catch(Exception e)
		{
			System.err.println("Error accessing work files!");
			System.err.println("Exception: "+e.getMessage());
			
			if(Volume.PRINT_STACK_TRACES)
				e.printStackTrace(System.err);
			
			user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
			editingDisabled = false;
		}
		finally
		{
			// This also runs after success, so roiHasChanged is called a second time, with null.
			user.roiHasChanged(rois[currentROI],null);
			
			pb.setValue(pb.getMax());
			
			editingDisabled = false;
		}
		
		editingDisabled = false;	
		
	}
		
	//in-place erode operation
	public void erode3D(final int kernel)
	{
		new Thread(new Runnable(){public void run(){
			doErode3D(kernel,true);
		}}).start();
	}
 	
	//in-place erode operation
	public void doErode3D(int kernel,boolean makeUndo)
	{

		ProgressBar pb       = null;
		
		try
		{
			int        i, j, ji, x, y, z, index, bit, counter;
			byte       maskByte;
			int kernRadius = kernel/2;
			
			int xMin = 0, yMin = 0, zMin = 0, xMax = xDim - 2 , yMax = yDim - 2, zMax = zDim - 2;
			
			
			// Voxels to remove are marked in labelBuffer while neighbours are read from
			// maskBuffer. The mask is not changed until the second pass, so removals do not
			// cascade within one pass.
			ByteBuffer buff = labelBuffer;

			
			if (makeUndo)
			{
				user.resetAllClipboardsUndo();
				setUndoDimensions(xMin,xMax,yMin,yMax,zMin,zMax,0);
				undoClipboard.initializePutting();
			}
		
			isDirty = true;
			hasUndo = true;
			hasRedo = false;
			editingDisabled = true;
		
			pb = new ProgressBar(pbListener, "Eroding");
			pb.init(0, 0, zDim);
			pb.setForceStart();
		
			//turn on the ROI edge automatically if we're not showing the ROI
			if (!user.isShowingROI())
				user.setShowROIEdge(true);
			
			clearStorageBuffer();
			
			counter = 0;
			
			for(z=zMin;z<=zMax;z++)
			{
				
				pb.setValue(z);
				
				for(y=yMin;y<=yMax;y++)
				{
					
					for(x=xMin;x<=xMax;x++)
					{
	
						if(user.isClosing())
							throw(new KillException());
						
						index = x + xDim*y + xDim * yDim * z;
						maskByte = maskBuffer.get(index);
						
						if (makeUndo) undoClipboard.put(maskByte);
						
						//Do we have any selected voxels here?
						bitLoop:
						for(bit=0; bit<8; bit++)
						{
							if((selectedROIs & storedMask[bit]) != 0)//a selected bit
							{
								if((maskByte & storedMask[bit]) != 0)//we have a selected ROI voxel here
								{
									//go through the neighborhood, look for a voxel outside this ROI
									for(i=-1*kernRadius;i<=kernRadius;i++)
									{
										int zoffset = (z+i) * xDim * yDim;
									
										for(j=-1*kernRadius;j<=kernRadius;j++)
										{
											int yoffset = (y+j) * xDim;
										
											for(ji=-1*kernRadius;ji<=kernRadius;ji++)
											{
												//diamond-shaped kernel (city-block distance)
												if(Math.abs(j)+Math.abs(ji)+Math.abs(i) > kernRadius) continue;
										
												// A neighbour outside the scanned range never counts
												// as outside the ROI. Voxels on the range border are
												// therefore not eroded from that side.
												if(x+ji >= 0 && x+ji <= xMax && y+j >= 0 && y+j <= yMax && z+i >= 0 && z+i <= zMax)
												{
													int buffIndex = (x+ji) + yoffset + zoffset;
													byte maskVal = maskBuffer.get(buffIndex);
													
													if ((maskVal & storedMask[bit]) == 0)
													{
														buff.put(index, (byte)(buff.get(buffIndex) | storedMask[bit]));
														//stop at the first neighbor outside this ROI; the remaining bits are not checked
														break bitLoop;
													}

													
												}
												
											}
										}
									}
								}
							}
						}
					}
				}
			}
			//remove the eroded voxels from the selected ROIs
			
			for(z=zMin;z<=zMax;z++)
			{
				
				int zoffset = z * xDim * yDim;
				
				for(y=yMin;y<=yMax;y++)
				{
					
					int yoffset = y * xDim;
					
					for(x=xMin;x<=xMax;x++)
					{
	
						// Starts with all bits kept and clears only the bits that are both
						// selected and marked. For example, if ROI bits 0 and 2 are selected and
						// only bit 2 is marked, the mask is 0xFB.
						byte mask = (byte)0xFF;
						index = x + yoffset + zoffset;
						for(j=0; j<8; j++)
							if((selectedROIs & storedMask[j]) != 0 && (buff.get(index) & storedMask[j]) != 0)
								mask &= ~storedMask[j];
						
						maskByte = maskBuffer.get(index);
		
						maskBuffer.put(index, (byte)(maskByte & mask));
	
						
					}
				}
			}
	
			if (makeUndo) undoClipboard.finishPutting();
			
			// If the returned byte differs from selectedROIs, the bits it lacks are cleared from
			// usedROIs, and the selection is trimmed to the used set.
			maskByte = isEmptyOf(selectedROIs);
			if(maskByte != selectedROIs)
			{
				isDirty = true;
				usedROIs &= maskByte;
				selectedROIs &= usedROIs;
			}
	
			editingDisabled = false;
			
			user.roiHasChanged(rois[currentROI],"eroded 3D");
			
		}
		catch(KillException e)
		{
			System.err.println("Error accessing work files!");
			System.err.println("Exception: "+e.getMessage());
			
			if(Volume.PRINT_STACK_TRACES)
				e.printStackTrace(System.err);
		}
		catch(Exception e)
		{
			System.err.println("Error accessing work files!");
			System.err.println("Exception: "+e.getMessage());
			
			if(Volume.PRINT_STACK_TRACES)
				e.printStackTrace(System.err);
			
			user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
		}
		finally
		{
			user.roiHasChanged(rois[currentROI],null);
			
			pb.setValue(pb.getMax());
			
			editingDisabled = false;
		}
		
		editingDisabled = false;		
		
	}

	
	//Erode the selected ROI(s) within one slice
	//axis: 0 = z fixed (xy plane), 1 = y fixed (xz plane), 2 = x fixed (yz plane)
	public void erode2D(int sliceIndex, int axis, int kernel, boolean makeUndo)
	{
		try
		{
			int        i, j, x, y, z, index, bit;
			byte       maskByte, mask;
			int kernRadius = kernel/2;
			
			int xMin = 0, yMin = 0, zMin = 0, xMax = xDim - 2 , yMax = yDim - 2, zMax = zDim - 2;
			
			// The chosen axis is pinned to sliceIndex; the other two keep the 0..dim-2 range.
			if (axis == 0) { zMin = sliceIndex; zMax = sliceIndex; }
			else if (axis == 1) { yMin = sliceIndex; yMax = sliceIndex; }
			else if (axis == 2) { xMin = sliceIndex; xMax = sliceIndex; }
			
			if (makeUndo)
			{
				user.resetAllClipboardsUndo();
				setUndoDimensions(xMin,xMax,yMin,yMax,zMin,zMax,0);
				undoClipboard.initializePutting();
			}
			
			isDirty = true;
			hasUndo = true;
			hasRedo = false;
			editingDisabled = true;
		
			//turn on the ROI edge automatically if we're not showing the ROI
			if (!user.isShowingROI())
				user.setShowROIEdge(true);
			
			// An axis outside 0..2 leaves buff null. The resulting exception is caught below and
			// reported as a failed operation.
			int[] buff = null;
			if (axis == 0) buff = xyBuffer;
			else if (axis == 1) buff = xzBuffer;
			else if (axis == 2) buff = yzBuffer;
			
			for (i=0; i < buff.length; i++)
				buff[i] = 0;
			
			if (axis == 0)
			{
				for (i=0; i < buff.length; i++)
					buff[i] = 0;
				
				//mark ROI voxels that have a neighbor outside their ROI
				for(y=yMin;y<=yMax;y++)
				{
					for(x=xMin;x<=xMax;x++)
					{
						if(user.isClosing())
							throw(new KillException());
						
						// Undo bytes follow the scan order of this branch: y then x here, z then x
						// for axis 1, and z then y for axis 2.
						index = x + xDim*y + xDim*yDim*sliceIndex;
						maskByte = maskBuffer.get(index);
						
						if (makeUndo) undoClipboard.put(maskByte);
						
						for(bit=0; bit<8; bit++)
						{
							if((selectedROIs & storedMask[bit]) != 0 && (maskByte & storedMask[bit]) != 0)
							{
								for(j=-1*kernRadius;j<=kernRadius;j++)
								{
									for(i=-1*kernRadius;i<=kernRadius;i++)
									{
										// 2D diamond in the slice plane. Kernel 3 gives the 4 edge
										// neighbours.
										if(Math.abs(j)+Math.abs(i) <= kernRadius && x+i >= 0 && x+i <= xMax && y+j >= 0 && y+j <= yMax
												&& (maskBuffer.get((x+i) + xDim*(y+j) + xDim*yDim*sliceIndex) & storedMask[bit]) == 0)
										{
											// OR-ing storedMask[7] (-128) into an int sets all
											// high bits. Testing with & against the same
											// sign-extended value still isolates that bit.
											buff[x + y*xDim] |= storedMask[bit];
										}
									}
								}
							}
						}
					}
				}
				
				//remove the marked voxels from the selected ROIs
				for(y=yMin;y<=yMax;y++)
				{
					for(x=xMin;x<=xMax;x++)
					{
						mask = (byte)0xFF;
						for(bit=0; bit<8; bit++)
							if((selectedROIs & storedMask[bit]) != 0 && (buff[y*xDim + x] & storedMask[bit]) != 0)
								mask &= ~storedMask[bit];
						
						index = x + xDim*y + xDim*yDim*sliceIndex;
						maskByte = maskBuffer.get(index);
						maskBuffer.put(index, (byte)(maskByte & mask));
					}
				}
			}
			else if (axis == 1)
			{
				for (i=0; i < buff.length; i++)
					buff[i] = 0;
				
				//mark ROI voxels that have a neighbor outside their ROI
				for(z=zMin;z<=zMax;z++)
				{
					for(x=xMin;x<=xMax;x++)
					{
						if(user.isClosing())
							throw(new KillException());
						
						index = x + xDim*sliceIndex + xDim*yDim*z;
						maskByte = maskBuffer.get(index);
						
						if (makeUndo) undoClipboard.put(maskByte);
						
						for(bit=0; bit<8; bit++)
						{
							if((selectedROIs & storedMask[bit]) != 0 && (maskByte & storedMask[bit]) != 0)
							{
								for(j=-1*kernRadius;j<=kernRadius;j++)
								{
									for(i=-1*kernRadius;i<=kernRadius;i++)
									{
										if(Math.abs(j)+Math.abs(i) <= kernRadius && x+i >= 0 && x+i <= xMax && z+j >= 0 && z+j <= zMax
												&& (maskBuffer.get((x+i) + xDim*sliceIndex + xDim*yDim*(z+j)) & storedMask[bit]) == 0)
										{
											buff[x + z*xDim] |= storedMask[bit];
										}
									}
								}
							}
						}
					}
				}
				
				//remove the marked voxels from the selected ROIs
				for(z=zMin;z<=zMax;z++)
				{
					for(x=xMin;x<=xMax;x++)
					{
						mask = (byte)0xFF;
						for(bit=0; bit<8; bit++)
							if((selectedROIs & storedMask[bit]) != 0 && (buff[z*xDim + x] & storedMask[bit]) != 0)
								mask &= ~storedMask[bit];
						
						index = x + xDim*sliceIndex + xDim*yDim*z;
						maskByte = maskBuffer.get(index);
						maskBuffer.put(index, (byte)(maskByte & mask));
					}
				}
			}
			else
			{
				for (i=0; i < buff.length; i++)
					buff[i] = 0;
				
				//mark ROI voxels that have a neighbor outside their ROI
				for(z=zMin;z<=zMax;z++)
				{
					for(y=yMin;y<=yMax;y++)
					{
						if(user.isClosing())
							throw(new KillException());
						
						index = sliceIndex + xDim*y + xDim*yDim*z;
						maskByte = maskBuffer.get(index);
						
						if (makeUndo) undoClipboard.put(maskByte);
						
						for(bit=0; bit<8; bit++)
						{
							if((selectedROIs & storedMask[bit]) != 0 && (maskByte & storedMask[bit]) != 0)
							{
								for(j=-1*kernRadius;j<=kernRadius;j++)
								{
									for(i=-1*kernRadius;i<=kernRadius;i++)
									{
										if(Math.abs(j)+Math.abs(i) <= kernRadius && y+i >= 0 && y+i <= yMax && z+j >= 0 && z+j <= zMax
												&& (maskBuffer.get(sliceIndex + xDim*(y+i) + xDim*yDim*(z+j)) & storedMask[bit]) == 0)
										{
											// The yz buffer is laid out with y fastest, using
											// stride yDim rather than xDim.
											buff[y + z*yDim] |= storedMask[bit];
										}
									}
								}
							}
						}
					}
				}
				
				//remove the marked voxels from the selected ROIs
				for(z=zMin;z<=zMax;z++)
				{
					for(y=yMin;y<=yMax;y++)
					{
						mask = (byte)0xFF;
						for(bit=0; bit<8; bit++)
							if((selectedROIs & storedMask[bit]) != 0 && (buff[z*yDim + y] & storedMask[bit]) != 0)
								mask &= ~storedMask[bit];
						
						index = sliceIndex + xDim*y + xDim*yDim*z;
						maskByte = maskBuffer.get(index);
						maskBuffer.put(index, (byte)(maskByte & mask));
					}
				}
			}
			
			if (makeUndo) undoClipboard.finishPutting();
			
			editingDisabled = false;
			
			user.roiHasChanged(rois[currentROI],"eroded 2D");
			
			// Same trimming of usedROIs and selectedROIs as after the 3D erosion, done here after
			// the change has been reported.
			byte compliment = isEmptyOf(selectedROIs);
    		
    		if(compliment != selectedROIs)
    		{
    			isDirty = true;
    			usedROIs &= compliment;
    			selectedROIs &= usedROIs;
    		}
			
		}
		catch(KillException e)
		{
			System.err.println("Error accessing work files!");
			System.err.println("Exception: "+e.getMessage());
			
			if(Volume.PRINT_STACK_TRACES)
				e.printStackTrace(System.err);
			
			editingDisabled = false;
		}
		catch(Exception e)
		{
			System.err.println("Error accessing work files!");
			System.err.println("Exception: "+e.getMessage());
			
			if(Volume.PRINT_STACK_TRACES)
				e.printStackTrace(System.err);
			
			user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
			editingDisabled = false;
		}
		
	}
	
	
	/** Builds a convex hull ROI restricted to one slice (axis 0 = z fixed,
	 * 1 = y fixed, 2 = x fixed), without a progress bar.
	 */
	public void makeConvexHullROI(int sliceIndex, int axis, double thresholdLower, double thresholdUpper,
			boolean excludeZero, boolean within, boolean doRange)
	{
		int xMin = 0, yMin = 0, zMin = 0, xMax = xDim - 2 , yMax = yDim - 2, zMax = zDim - 2;
		
		if (axis == 0) { zMin = sliceIndex; zMax = sliceIndex; }
		else if (axis == 1) { yMin = sliceIndex; yMax = sliceIndex; }
		else if (axis == 2) { xMin = sliceIndex; xMax = sliceIndex; }

		// The delegate takes doRange before excludeZero and within last, which is a different
		// order from this method's parameters. quiet is true, so no progress bar is made and the
		// work runs on the caller's thread.
		doMakeConvexHullROI( xMin, xMax, yMin, yMax, zMin, zMax, thresholdLower, thresholdUpper, 
			doRange, excludeZero, true, within);
		
	}

	/** Builds a convex hull ROI over the whole volume in a background thread.
	 */
	public void makeConvexHullROI(final double thresholdLower, final double thresholdUpper,
		final boolean excludeZero, final boolean within, final boolean doRange)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				// quiet is false, so a progress bar is shown.
				doMakeConvexHullROI( 0, xDim - 2 , 0, yDim - 2, 0, zDim - 2, thresholdLower, thresholdUpper, 
					doRange, excludeZero, false, within);
			}
		}).start();

	}
	
	/** Builds a convex hull ROI in the current ROI, either from the selected ROI mask
	 * (within) or from the thresholded image values.
	 */
	public void doMakeConvexHullROI(int xMin, int xMax, int yMin, int yMax, int zMin, int zMax, double thresholdLower, double thresholdUpper, 
		boolean doRange, boolean excludeZero, boolean quiet, boolean within)
	{
		if (!user.isShowingROIEdge() && !user.isShowingROIMask())
		{
			user.setShowROIEdge(true);
		}

		if (user.isViewerHideROI())
		{
			user.setViewerHideROI(false);
		}
		
		ProgressBar pb = null;
		
		try
		{
			// If the buffer still cannot be made, the method returns without a message. The
			// finally block still clears editingDisabled.
			if(maskBuffer == null)
			{
				user.makeROIFileBuffer();
				
				if(maskBuffer == null)
					return;
			}
			
			// The first use of the current ROI's bit marks it used and initialises that ROI.
			if((usedROIs & storedMask[currentROI]) == 0)//new ROI
			{
				usedROIs |= storedMask[currentROI];
				
				initCurrentROI();
			}
			
			//disable undoing
			user.resetAllClipboardsUndo();
		
			isDirty = true;
			hasUndo = true;
			hasRedo = false;
			editingDisabled = true;
			
			//turn on the ROI edge automatically if we're not showing the ROI
			if (!user.isShowingROI())
				user.setShowROIEdge(true);
			
			// The progress bar exists only when not quiet, which is why the finally block checks
			// it for null.
			if(!quiet)
			{
				pb = new ProgressBar(pbListener, "Making ROI");
				pb.init(0, 0, 1);
				pb.setIndeterminateMode(true);
			}
			
			ConvexHull3D hull = new ConvexHull3D(this);
			
			if (within)
				hull.makeConvexHullROI(quiet);
			else
				hull.makeConvexHull(thresholdLower, thresholdUpper, doRange, excludeZero, quiet);
			
			user.roiHasChanged(rois[currentROI],"created");
			

		}
		catch(Exception e)
		{
			System.err.println("Error accessing work files!");
			System.err.println("Exception: "+e.getMessage());
			
			user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
		}
		finally
		{
			
			//if we created the pb, set it to the max
			if(pb != null)
				pb.setValue(pb.getMax());
			
			editingDisabled = false;
		}

	}
	
	
	public boolean doMakeThresholdROI(int xMin, int xMax, int yMin, int yMax, int zMin, int zMax, 
		double thresholdStartValue, boolean makeNewROI)
	{
		// Delegates with the final flag set to false.
		return doMakeThresholdROI(xMin, xMax, yMin, yMax, zMin, zMax, thresholdStartValue, makeNewROI, false);
	}

}
