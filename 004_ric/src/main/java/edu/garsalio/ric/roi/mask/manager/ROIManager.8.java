package edu.garsalio.ric.roi.mask.manager;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.roi.ColorManager;
import edu.garsalio.ric.roi.ROIMaskManager;
import edu.garsalio.ric.roi.mask.Mask;
import edu.garsalio.ric.roi.mask.buffers.AbstractROIBuffer;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboard;
import edu.garsalio.ric.roi.mask.display.ROIShape;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.LabelList;
import edu.garsalio.ric.volume.LabelManager;

/**
 * Owns the per-voxel ROI buffer, one Mask per color, and the undo, redo and copy clipboards. Each
 * voxel holds a long, and color layers are picked out of it with bit masks.
 */
public class ROIManager implements ROIMaskManager, ColorManager, LabelManager {

	/**
	 * An array containing one ROI per color. 
	 */
	private Mask[] rois;
	
	/**
	 * A buffer containing the ROI mask data. 
	 */
	private AbstractROIBuffer roiBuffer;
	
	private ROIListener listener;
	
	/** Display shapes, one per color, for each orientation. */
	private ROIShape[] axialROIShape;
	private ROIShape[] coronalROIShape;
	private ROIShape[] sagittalROIShape;
	private ROIShape[] axialROIShapeSurface;
	private ROIShape[] coronalROIShapeSurface;
	private ROIShape[] sagittalROIShapeSurface;

	private final ROIUser user;

	private boolean editingDisabled;
	
	/** The currently selected ROI. */
	private int currentROI;

	/**
	 * A separate copy of the label values being used for each color.
	 */
	private final LabelList labels;
	
	/* Clipboards. */
	
	/** Contains any copied ROIs. */
	private final ROIClipboard editClipboard;
	
	/** When undo button is used, the mask is copied to this clipboard. */
	private final ROIClipboard redoClipboard;
	
	/** Contains previous masks that can be displayed using the undo button. */
	private final ROIClipboard undoClipboard;

	/* Volume dimensions. */
	
	private final int xDim;
	private final int yDim;
	private final int zDim;
	
	private final static long[] MASKS=AbstractROIBuffer.getMasks();

	//region doClearRegion
	private void doClearRegion(ImageBounds bounds, long mask, boolean skipResetClipboard) {
		// Clearing always goes through the undo path. The last flag only controls whether the
		// clipboards are reset first.
		willChangeROI(bounds, isUsing4dROI(), 0, false, skipResetClipboard);

		ProgressMeter pb=null;
		boolean showProgressSeries=isUsing4dROI();
		boolean showProgress=(!showProgressSeries && needsProgressMeter());
		if (showProgressSeries) {
			pb=user.makeProgressMeter();
			pb.setDescription("Clearing");
			pb.start(0, 0, bounds.getMaxT());
		}
		else if (showProgress) {
			pb=user.makeProgressMeter();
			pb.setDescription("Clearing");
			pb.start(bounds.getMinZ(), bounds.getMinZ(), bounds.getMaxZ());
		}

		// The label state is saved before any voxel changes so undo can restore the names of
		// cleared colors.
		undoClipboard.setLabels(labels.getLabelModelCopy());
		for (int ctrT=bounds.getMinT(); ctrT<=bounds.getMaxT(); ctrT++) {
			if (showProgressSeries)
				pb.setValue(ctrT);

			// Without a 4D ROI every timepoint maps to volume 0, so the same voxels are revisited.
			int roiT=(isUsing4dROI()? ctrT: 0);

			for (int ctrZ=bounds.getMinZ(); ctrZ<=bounds.getMaxZ(); ctrZ++) {
				int offsetZ=xDim*yDim*ctrZ;

				if (showProgress)
					pb.setValue(ctrZ);

				for (int ctrY=bounds.getMinY(); ctrY<=bounds.getMaxY(); ctrY++) {
					int offsetY=xDim*ctrY;

					for (int ctrX=bounds.getMinX(); ctrX<=bounds.getMaxX(); ctrX++) {
						// Linear index x + xDim*y + xDim*yDim*z. In a 256x256 volume, voxel
						// (1,2,3) gives 1+512+196608 = 197121.
						int offset=ctrX+offsetY+offsetZ;
						long oldMaskData=roiBuffer.get(offset, roiT);
	
						undoClipboard.put(oldMaskData);
	
						// Only the bits in mask are cleared, and other colors at the voxel are
						// kept.
						roiBuffer.put(offset, roiT, oldMaskData & ~mask);
					}
				}
			}
		}

		// Every cleared color loses its label, so it no longer appears named.
		for (int ctr=0; ctr<roiBuffer.getMaximumColors(); ctr++) {
			if ((mask & (1L << ctr))!=0)
				setLabel(ctr, null);
		}

		//Refresh which colors are in use after clearing.
		updateUsedROIs(mask);
		
		deselectAll(true);
		
		finishedChangingROI("cleared", mask, -1);

		// pb exists only when one of these flags is set.
		if (showProgress || showProgressSeries)
			pb.setValue(pb.getMax());
	}
	//endregion

	//region doColorsWillChange (private)
	private void doColorsWillChange(int numColorsNew) {
		int numColorsOld=roiBuffer.getMaximumColors(); 

		//Resize each clipboard's helper for the new number of color layers.
		undoClipboard.makeHelper(numColorsNew);
		redoClipboard.makeHelper(numColorsNew);
		if (editClipboard != null)
			editClipboard.makeHelper(numColorsNew);

		// Stored clipboard data uses the old color layout, so it is discarded after the helpers
		// are resized.
		resetClipboards();

		// numColorsNew must be at least the current count, because every old mask is copied into
		// the new array.
		Mask[] roisNew=new Mask[numColorsNew];
		for (int ctr=0; ctr<numColorsOld; ctr++)
			roisNew[ctr]=rois[ctr];

		// The shape arrays must already hold numColorsNew entries. Only new indices get fresh
		// shapes, and existing shapes and masks are kept.
		for (int ctr=numColorsOld; ctr<numColorsNew; ctr++) {
			axialROIShape[ctr]=new ROIShape(ctr);
			coronalROIShape[ctr]=new ROIShape(ctr);
			sagittalROIShape[ctr]=new ROIShape(ctr);
			axialROIShapeSurface[ctr]=new ROIShape(ctr);
			coronalROIShapeSurface[ctr]=new ROIShape(ctr);
			sagittalROIShapeSurface[ctr]=new ROIShape(ctr);
			
			roisNew[ctr]=new Mask(this, ctr);
		}
		
		labels.increaseSize(numColorsNew);
		
		rois=roisNew;
	}
	//endregion

	//region doCopy
	private void doCopy() {
		editClipboard.initializePutting();

		roiBuffer.rewind();
		
		// Editing is blocked while the buffer is streamed, so the copy matches one consistent
		// state.
		editingDisabled=true;
		editClipboard.setCopyType(1);

		ProgressMeter pb=user.makeProgressMeter();
		pb.setDescription("Copying");
		pb.start(0, 0, zDim);

		// Relies on the rewind above, because each call returns the following slice. zDim calls
		// cover one volume.
		for (int ctrBuf=0; ctrBuf<zDim; ctrBuf++) {
			byte[] slice=roiBuffer.getNextSliceCurrent();
			editClipboard.put(slice, slice.length);
			
			pb.setValue(ctrBuf);
		}

		pb.setValue(pb.getMax());
		
		editClipboard.finishPutting();
		editingDisabled=false;
		
		//Notify the listener that copying has finished.
		if (listener!=null)
			listener.roiHasChanged(rois[currentROI], "copied", 0, -2);
	}
	//endregion

	//region doCopySeries
	private void doCopySeries() {
		int numTimepoints=roiBuffer.getSeriesLength();
		editClipboard.initializePutting();

		roiBuffer.rewind();

		editingDisabled=true;
		editClipboard.setCopyType(2);

		ProgressMeter pb=user.makeProgressMeter();
		pb.setDescription("Copying");
		pb.start(0, 0, numTimepoints);

		// The buffer is rewound once, and each timepoint then reads its own zDim slices in order.
		// Progress is reported per timepoint.
		for (int ctr=0; ctr<numTimepoints; ctr++) {
			for (int ctrBuf=0; ctrBuf<zDim; ctrBuf++) {
				byte[] slice=roiBuffer.getNextSlice(ctr);
				editClipboard.put(slice, slice.length);
			}

			pb.setValue(ctr);
		}
		pb.setValue(pb.getMax());

		editClipboard.finishPutting();
		editingDisabled=false;

		//Notify the listener that copying has finished.
		if (listener!=null)
			listener.roiHasChanged(rois[currentROI], "copied", 0, -2);
	}
	//endregion

	//region doDilate2D
	private void doDilate2D(int sliceNum, int sliceDirection, int kernel, boolean doClipboard, long mask) {
		// Ranges stop at dim-2. The last index along each axis is never read as a source and never
		// set by dilation, because the neighbour checks also use these maxima.
		ImageBounds bounds=new ImageBounds(0,xDim-2,0,yDim-2,0,zDim-2);
		if (sliceDirection==0)
			bounds.setRangeZ(sliceNum, sliceNum);
		else if (sliceDirection==1)
			bounds.setRangeY(sliceNum, sliceNum);
		else if (sliceDirection==2)
			bounds.setRangeX(sliceNum, sliceNum);

		willChangeROI(bounds, isUsing4dROI(), sliceDirection, !doClipboard);

		ProgressMeter pb=null;
		boolean showProgressSeries=isUsing4dROI();
		if (showProgressSeries) {
			pb=user.makeProgressMeter();
			pb.setDescription("Dilating");
			pb.start(0, 0, bounds.getMaxT());
		}

		// Kernel 3 gives a radius of 1, and kernel 5 gives 2. An even kernel acts like the next
		// odd one, so 4 behaves like 5.
		int kernelHalf=(kernel/2);

		if (sliceDirection==0) {
	    	for (int ctrT=bounds.getMinT(); ctrT<=bounds.getMaxT(); ctrT++) {
	    		if (showProgressSeries)
	    			pb.setValue(ctrT);

	    		int roiT=(isUsing4dROI()? ctrT: 0);
	    		// Gets a fresh zeroed buffer for each timepoint so results never carry over. Marks
	    		// go here, not into the ROI buffer, so pixels set in this pass cannot seed further
	    		// growth within the same scan.
	    		int[] slice=getResetSliceBuffer(sliceDirection);

	    		for (int ctrY=bounds.getMinY(); ctrY<=bounds.getMaxY(); ctrY++) {
					for (int ctrX=bounds.getMinX(); ctrX<=bounds.getMaxX(); ctrX++) {
						int offsetROI=ctrX+xDim*ctrY+xDim*yDim*sliceNum;

						long oldMaskData=roiBuffer.get(offsetROI, roiT);

						// Old values are pushed in scan order, one per visited voxel, only when
						// this call owns the undo step.
						if (doClipboard)
							undoClipboard.put(oldMaskData);

						//Calculate the new value of each color layer affected.
						for (int ctr=0; ctr<roiBuffer.getMaximumColors(); ctr++) {
							if (((mask & MASKS[ctr])!=0) && (oldMaskData & MASKS[ctr])!=0) {
								for(int ctrSliceY=-1*kernelHalf; ctrSliceY<=kernelHalf; ctrSliceY++) {
									for(int ctrSliceX=-1*kernelHalf; ctrSliceX<=kernelHalf; ctrSliceX++) {
										// Uses a diamond (Manhattan distance) rather than a
										// square. A radius of 2 reaches 13 pixels in the plane,
										// and a 3D radius of 1 reaches 7 voxels.
										if(Math.abs(ctrSliceY)+Math.abs(ctrSliceX)<=kernelHalf) {
											if(ctrX+ctrSliceX>=0 && ctrX+ctrSliceX<=bounds.getMaxX()) {
												if(ctrY+ctrSliceY>=0 && ctrY+ctrSliceY<=bounds.getMaxY()) {
													int i=(ctrX+ctrSliceX)+(ctrY+ctrSliceY)*xDim;
													slice[i]|=MASKS[ctr];
												}
											}
										}
									}
								}
							}
						}
					}
				}

				// The merge only ORs bits in. Dilation never removes a voxel, and colors outside
				// mask are left as they were.
				for (int ctrY=bounds.getMinY(); ctrY<=bounds.getMaxY(); ctrY++) {
					for (int ctrX=bounds.getMinX(); ctrX<=bounds.getMaxX(); ctrX++) {
						long newMask=0;

						for(int ctrR=0; ctrR<roiBuffer.getMaximumColors(); ctrR++) {
							if(((mask & MASKS[ctrR])!=0)&&(slice[ctrY*xDim+ctrX] & MASKS[ctrR])!=0)
								newMask|=MASKS[ctrR];
						}

						int offsetROI=ctrX+xDim*ctrY+xDim*yDim*sliceNum;
						long oldMaskData=roiBuffer.get(offsetROI, roiT);
						roiBuffer.put(offsetROI, roiT, oldMaskData | newMask);
					}
				}
			}
		}

		else if (sliceDirection==1) {
	    	for (int ctrT=bounds.getMinT(); ctrT<=bounds.getMaxT(); ctrT++) {
	    		if (showProgressSeries)
	    			pb.setValue(ctrT);

	    		int roiT=(isUsing4dROI()? ctrT: 0);
	    		int[] slice=getResetSliceBuffer(sliceDirection);

				for (int ctrZ=bounds.getMinZ(); ctrZ<=bounds.getMaxZ(); ctrZ++) {
					for (int ctrX=bounds.getMinX(); ctrX<=bounds.getMaxX(); ctrX++) {
						int offsetROI=ctrX+xDim*sliceNum+xDim*yDim*ctrZ;

						long oldMaskData=roiBuffer.get(offsetROI, roiT);

						if (doClipboard)
							undoClipboard.put(oldMaskData);

						//Calculate the new value of each color layer affected.
						for (int ctr=0; ctr<roiBuffer.getMaximumColors(); ctr++) {
							if (((mask & MASKS[ctr])!=0) && (oldMaskData & MASKS[ctr])!=0) {
								for(int ctrSliceZ=-1*kernelHalf; ctrSliceZ<=kernelHalf; ctrSliceZ++) {
									for(int ctrSliceX=-1*kernelHalf; ctrSliceX<=kernelHalf; ctrSliceX++) {
										if(Math.abs(ctrSliceZ)+Math.abs(ctrSliceX)<=kernelHalf) {
											if(ctrX+ctrSliceX>=0 && ctrX+ctrSliceX<=bounds.getMaxX()) {
												if(ctrZ+ctrSliceZ>=0 && ctrZ+ctrSliceZ<=bounds.getMaxZ()) {
													// The X-Z plane is stored with row stride xDim.
													int i=(ctrX+ctrSliceX)+(ctrZ+ctrSliceZ)*xDim;
													slice[i]|=MASKS[ctr];
												}
											}
										}
									}
								}
							}
						}
					}
				}

				for (int ctrZ=bounds.getMinZ(); ctrZ<=bounds.getMaxZ(); ctrZ++) {
					for (int ctrX=bounds.getMinX(); ctrX<=bounds.getMaxX(); ctrX++) {
						long newMask=0;

						for(int ctrR=0; ctrR<roiBuffer.getMaximumColors(); ctrR++) {
							if(((mask & MASKS[ctrR])!=0)&&(slice[ctrZ*xDim+ctrX] & MASKS[ctrR])!=0)
								newMask|=MASKS[ctrR];
						}

						int offsetROI=ctrX+xDim*sliceNum+xDim*yDim*ctrZ;
						long oldMaskData=roiBuffer.get(offsetROI, roiT);
						roiBuffer.put(offsetROI, roiT, oldMaskData | newMask);
					}
				}
			}
		}

		else if (sliceDirection==2) {
	    	for (int ctrT=bounds.getMinT(); ctrT<=bounds.getMaxT(); ctrT++) {
	    		if (showProgressSeries)
	    			pb.setValue(ctrT);

	    		int roiT=(isUsing4dROI()? ctrT: 0);
	    		int[] slice=getResetSliceBuffer(sliceDirection);

				for (int ctrZ=bounds.getMinZ(); ctrZ<=bounds.getMaxZ(); ctrZ++) {
					for (int ctrY=bounds.getMinY(); ctrY<=bounds.getMaxY(); ctrY++) {
						int offsetROI=sliceNum+xDim*ctrY+xDim*yDim*ctrZ;

						long oldMaskData=roiBuffer.get(offsetROI, roiT);

						if (doClipboard)
							undoClipboard.put(oldMaskData);

						//Calculate the new value of each color layer affected.
						for (int ctr=0; ctr<roiBuffer.getMaximumColors(); ctr++) {
							if (((mask & MASKS[ctr])!=0) && (oldMaskData & MASKS[ctr])!=0) {
								for(int ctrSliceZ=-1*kernelHalf; ctrSliceZ<=kernelHalf; ctrSliceZ++) {
									for(int ctrSliceY=-1*kernelHalf; ctrSliceY<=kernelHalf; ctrSliceY++) {
										if(Math.abs(ctrSliceZ)+Math.abs(ctrSliceY)<=kernelHalf) {
											if(ctrY+ctrSliceY>=0 && ctrY+ctrSliceY<=bounds.getMaxY()) {
												if(ctrZ+ctrSliceZ>=0 && ctrZ+ctrSliceZ<=bounds.getMaxZ()) {
													// The Y-Z plane is stored with row stride yDim
													// rather than xDim.
													int i=(ctrY+ctrSliceY)+(ctrZ+ctrSliceZ)*yDim;
													slice[i]|=MASKS[ctr];
												}
											}
										}
									}
								}
							}
						}
					}
				}

				for (int ctrZ=bounds.getMinZ(); ctrZ<=bounds.getMaxZ(); ctrZ++) {
					for (int ctrY=bounds.getMinY(); ctrY<=bounds.getMaxY(); ctrY++) {
						long newMask=0;

						for(int ctrR=0; ctrR<roiBuffer.getMaximumColors(); ctrR++) {
							if(((mask & MASKS[ctrR])!=0)&&(slice[ctrZ*yDim+ctrY] & MASKS[ctrR])!=0)
								newMask|=MASKS[ctrR];
						}

						int offsetROI=sliceNum+xDim*ctrY+xDim*yDim*ctrZ;
						long oldMaskData=roiBuffer.get(offsetROI, roiT);
						roiBuffer.put(offsetROI, roiT, oldMaskData | newMask);
					}
				}
			}
		}

		finishedChangingROI("dilated", !doClipboard, mask, -1);

		if (showProgressSeries)
			pb.setValue(pb.getMax());
	}
	//endregion

	//region doDilate3D
    private void doDilate3D(int kernel, boolean doClipboard, long mask) {
		ImageBounds bounds=new ImageBounds(0,xDim-2,0,yDim-2,0,zDim-2);

		willChangeROI(bounds, isUsing4dROI(), 0, !doClipboard);

		//Allocate a scratch buffer that collects the dilated result.
		roiBuffer.makeCopyBuffer(xDim*yDim*zDim);

		ProgressMeter pb=null;
		boolean showProgressSeries=isUsing4dROI();
		boolean showProgress=(!showProgressSeries && needsProgressMeter());
		if (showProgress) {
			pb=user.makeProgressMeter();
			pb.setDescription("Dilating");
			pb.start(0, 0, zDim);
		}
		else if (showProgressSeries) {
			pb=user.makeProgressMeter();
			pb.setDescription("Dilating");
			pb.start(0, 0, bounds.getMaxT());
		}

		int kernelHalf=(kernel/2);

    	for (int ctrT=bounds.getMinT(); ctrT<=bounds.getMaxT(); ctrT++) {
    		if (showProgressSeries)
    			pb.setValue(ctrT);

    		int roiT=(isUsing4dROI()? ctrT: 0);
    		// Clears the scratch buffer per timepoint so one volume's dilation never bleeds into
    		// the next.
    		roiBuffer.clearCopyBuffer();

			for(int ctrZ=bounds.getMinZ(); ctrZ<=bounds.getMaxZ(); ctrZ++) {
				if (showProgress)
					pb.setValue(ctrZ);

				for(int ctrY=bounds.getMinY(); ctrY<=bounds.getMaxY(); ctrY++) {
					for(int ctrX=bounds.getMinX(); ctrX<=bounds.getMaxX(); ctrX++) {
						int offsetROI=ctrX+xDim*(ctrY+yDim*ctrZ);
						long oldMaskData=roiBuffer.get(offsetROI, roiT);

						if (doClipboard)
							undoClipboard.put(oldMaskData);

						//Calculate the new value of each color layer affected.
						for(int ctr=0; ctr<roiBuffer.getMaximumColors(); ctr++) {
							if(((mask & MASKS[ctr])!=0) && (oldMaskData & MASKS[ctr])!=0) {
								for(int ctrSliceZ=-1*kernelHalf; ctrSliceZ<=kernelHalf; ctrSliceZ++) {
									int kOffsetZ=(ctrZ+ctrSliceZ)*xDim*yDim;
									for(int ctrSliceY=-1*kernelHalf; ctrSliceY<=kernelHalf; ctrSliceY++) {
										int kOffsetY=(ctrY+ctrSliceY)*xDim;
										for(int ctrSliceX=-1*kernelHalf; ctrSliceX<=kernelHalf; ctrSliceX++) {
											// May point outside the volume at the edges. It is
											// used only after the range checks below.
											int kOffset=(ctrX+ctrSliceX)+kOffsetY+kOffsetZ;
											if(Math.abs(ctrSliceY)+Math.abs(ctrSliceX)+Math.abs(ctrSliceZ)<=kernelHalf) {
												if(ctrX+ctrSliceX>=0 && ctrX+ctrSliceX<=bounds.getMaxX()) {
													if(ctrY+ctrSliceY>=0 && ctrY+ctrSliceY<=bounds.getMaxY()) {
														if(ctrZ+ctrSliceZ>=0 && ctrZ+ctrSliceZ<=bounds.getMaxZ()) {
															roiBuffer.putCopy(kOffset, roiBuffer.getCopy(kOffset) | MASKS[ctr]);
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
			}

			//Merge the dilated scratch buffer into the ROI buffer.
			for(int ctrZ=bounds.getMinZ(); ctrZ<=bounds.getMaxZ(); ctrZ++) {
				int offsetZ=xDim*yDim*ctrZ;
				for(int ctrY=bounds.getMinY(); ctrY<=bounds.getMaxY(); ctrY++) {
					int offsetY=xDim*ctrY;
					for(int ctrX=bounds.getMinX(); ctrX<=bounds.getMaxX(); ctrX++) {
						int offsetROI=ctrX+offsetY+offsetZ;
						long oldMaskData=roiBuffer.get(offsetROI, roiT);
						roiBuffer.put(offsetROI, roiT, oldMaskData | roiBuffer.getCopy(offsetROI));
					}
				}
			}
		}
		finishedChangingROI("dilated", !doClipboard, mask, -1);

		if (showProgress || showProgressSeries)
			pb.setValue(pb.getMax());
    }
	//endregion

}
