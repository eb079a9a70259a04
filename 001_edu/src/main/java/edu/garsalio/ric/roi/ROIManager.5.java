package edu.garsalio.ric.roi;

import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.utilities.ProgressBarListener;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.Volume;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class ROIManager implements ROIMaskManager {
	public boolean hasUndo;
	public boolean hasRedo;
	public boolean isDirty;
	public boolean isUndoSpecialOrder;
	public boolean editingDisabled;
	
	private byte usedROIs;
	private byte selectedROIs;
	
	// Generic internal variables
	private int xDim, yDim, zDim;
	private int currentROI;
	private int undoXMin, undoXMax, undoYMin, undoYMax, undoZMin, undoZMax, undoDirection;
	private byte[] boundsBuffer;
	private int[] xyBuffer, undoSpecialOrder;
	private ByteBuffer maskBuffer, labelBuffer;
	private ROIManagerROI[] rois;
	private ROIManagerUser user;
	private ProgressBarListener pbListener;
	private ROIClipboard undoClipboard, redoClipboard;
	
	private int bufSize = 2048;
	private byte[] buffer = new byte[bufSize];
	
	/**
	 * One bit per ROI, so a mask byte holds up to eight ROIs, and an ROI index must be 0 to 7.
	 */
	public static final byte[] storedMask = new byte[] {(byte)0x01, (byte)0x02, (byte)0x04, (byte)0x08, (byte)0x10, (byte)0x20, (byte)0x40, (byte)0x80};

	class KillException extends Exception {
		private static final long serialVersionUID = 1L;
		
		public KillException() {
			super();
		}
		
		public KillException(KillException e) {
			super(e);
		}
		
		@Override
		public String getMessage() {
			// With the no-argument constructor the message reads "Process killed! null".
			return "Process killed! " + super.getMessage();
		}
	}
	
	/**
	 * Runs on its own thread and returns at once. editingDisabled stays true until the clear ends
	 * or fails.
	 */
	public void clearRegion(final int xMin, final int xMax, final int yMin, final int yMax, final int zMin, final int zMax) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int index, x, y, z, yOffset, zOffset;
				boolean showProgress;
				byte value;
				ProgressBar bar = null;
				
				try {
					// Whether progress is shown depends on the undo bounds, not on the region
					// passed in.
					showProgress = ((undoXMin != undoXMax) && (undoYMin != undoYMax) && (undoZMin != undoZMax));
				
					editingDisabled = true;
				
					if(showProgress) {
						bar = new ProgressBar(pbListener, "Clearing ROI");
						bar.init(zMin, zMin, zMax);
					}
				
					undoClipboard.initializePutting();
				
					for(z = zMin; z <= zMax; z++) {
						zOffset = xDim * yDim * z;
					
						if(showProgress)
							bar.setValue(z);
					
						for(y = yMin; y <= yMax; y++) {
							yOffset = xDim * y;
						
							for(x = xMin; x <= xMax; x++) {
								// Check if the user has closed the program,
								// and if so, throw an exception to clean up
								// and reset variables
								if(user.isClosing())
									throw new KillException();
								
								// Linear voxel index. With xDim = yDim = 256 and (x, y, z) = (3,
								// 2, 10): 3 + 512 + 655360 = 655875.
								index = x + yOffset + zOffset;
								value = maskBuffer.get(index);
								// Original values are stored in z-y-x order, which undoROI replays
								// with undoDirection 0.
								undoClipboard.put(value);
								// Only the selected ROI bits are cleared and other ROIs in the
								// voxel stay. Value 0x05 with selection 0x01 becomes 0x04.
								value = (byte)(value & (~selectedROIs));
							
								maskBuffer.put(index, value);
							}
						}
					}
				
					if(showProgress)
						bar.setValue(bar.getMax());
				
					undoClipboard.finishPutting();
				
					usedROIs = findAllUsedROIs();
					selectedROIs = 0;
				
					editingDisabled = false;
				
					user.roiHasChanged(rois[currentROI], "cleared");
					user.roiSelectionHasChanged();
				} catch(KillException e) {
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + e.getMessage());
					
					if(Volume.PRINT_STACK_TRACES)
						e.printStackTrace(System.err);
					
					if(bar != null)
						bar.setValue(bar.getMax());
				
					editingDisabled = false;
				} catch(Exception e) {
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + e.getMessage());
					
					if(Volume.PRINT_STACK_TRACES)
						e.printStackTrace(System.err);
				
					editingDisabled = false;
				
					if(bar != null)
						bar.setValue(bar.getMax());
				
					user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
				}
			}
		}).start();
	}
	
	public void clearBuffer() {
		for(int i = 0; i < bufSize; i++)
			buffer[i] = 0;
	}
	
	public void clearStorageBuffer() {
		int[] temp = xyBuffer;
		int repeat;
		
		for(int i = 0; i < temp.length; i++)
			temp[i] = 0;
		
		IntBuffer bb = labelBuffer.asIntBuffer();
		
		// Only whole copies of xyBuffer are written. With a capacity of 10 ints and a length of 4,
		// 2 copies zero 8 ints.
		repeat = bb.capacity() / temp.length;
		
		for(int i = 0; i < repeat; i++)
			bb.put(temp, 0, temp.length);
	}
	
	/**
	 * Returns a bitmask in which each set bit marks an ROI that is present
	 * somewhere in the mask.
	 */
	public byte findAllUsedROIs() {
		int chunks = (xDim * yDim * zDim) / bufSize;
		int leftover = (xDim * yDim * zDim) % bufSize;
		byte used = 0;
		
		try {
			// clear() only resets position and limit so the relative reads start at voxel 0; it
			// does not erase data.
			maskBuffer.clear();
			clearBuffer();
			
			for(int chunk = 0; chunk < chunks; chunk++) {
				// Check if the user has closed the program,
				// and if so, throw an exception to clean up
				// and reset variables
				if(user.isClosing())
					throw new KillException();
				
				maskBuffer.get(buffer, 0, bufSize);
				
				for(int k = 0; k < bufSize; k++)
					used |= buffer[k];
			}

			if(user.isClosing())
				throw new KillException();
			
			maskBuffer.get(buffer, 0, leftover);
			
			for(int k = 0; k < leftover; k++)
				used |= buffer[k];
		} catch(KillException e) {
			// On failure the bits found so far are returned.
			System.err.println(e.getMessage());
		} catch(Exception e) {
			System.err.println(e.getMessage());
		}
		
		return used;
	}
	
	/**
	 * Returns the bounds of all voxels that have any of the given mask bits set,
	 * or null if the scan fails.
	 */
	public ImageBounds getROIBounds(byte mask) {
		try {
			maskBuffer.clear();
			
			int minX = xDim-1, maxX = 0;
			int minY = yDim-1, maxY = 0;
			int minZ = zDim-1, maxZ = 0;
			
			for(int i = 0; i < boundsBuffer.length; i++)
				boundsBuffer[i] = 0;
			
			for(int z = 0; z < zDim; z++) {
				// Check if the user has closed the program,
				// and if so, throw an exception to clean up
				// and reset variables
				if(user.isClosing())
					throw new KillException();
				
				// Each relative read takes one slice, so boundsBuffer must hold exactly xDim *
				// yDim bytes.
				maskBuffer.get(boundsBuffer);
				
				for(int y = 0; y < yDim; y++) {
					for(int x = 0; x < xDim; x++) {
						if((boundsBuffer[x + (xDim * y)] & mask) != 0) {
							if(minY > y) minY = y;
							if(maxY < y) maxY = y;
							if(minX > x) minX = x;
							if(maxX < x) maxX = x;
							if(minZ > z) minZ = z;
							if(maxZ < z) maxZ = z;
						}
					}
				}
			}
			
			// If no voxel matches, each min stays above its max; for xDim 256 that is minX 255 and
			// maxX 0.
			return new ImageBounds(minX, maxX, minY, maxY, minZ, maxZ);
		} catch(KillException e) {
			System.err.println(e.getMessage());
		} catch(Exception e) {
			System.err.println(e.getMessage());
		}
		
		return null;
	}
	
	/**
	 * Returns those bits of the given mask that are set somewhere in the
	 * mask buffer.
	 */
	public byte isEmptyOf(byte mask) {
		int chunks = (xDim * yDim * zDim) / buffer.length;
		int leftover = (xDim * yDim * zDim) % buffer.length;
		byte result = 0;
		
		try {
			maskBuffer.clear();
			clearBuffer();
		
			for(int chunk = 0; chunk < chunks; chunk++) {
				// Check if the user has closed the program,
				// and if so, throw an exception to clean up
				// and reset variables
				if(user.isClosing())
					throw new KillException();
				
				maskBuffer.get(buffer, 0, buffer.length);
			
				for(int k = 0; k < buffer.length; k++) {
					result |= buffer[k];
					
					// Stops as soon as every requested bit has been seen. With a mask of 0x05,
					// voxels 0x01 and 0x04 end the scan early.
					if((result & mask) == mask)
						return mask;
				}
			}
		
			if(user.isClosing())
				throw new Exception();
			
			maskBuffer.get(buffer, 0, leftover);
		
			for(int k = 0; k < leftover; k++) {
				result |= buffer[k];
				
				if((result & mask) == mask)
					return mask;
			}
		} catch(KillException e) {
			System.err.println(e.getMessage());
		} catch(Exception e) {
			System.err.println(e.getMessage());
		}
		
		// After a failure only the bits seen so far are reported.
		return (byte)(result & mask);
	}
	
	public boolean isEmpty() {
		int chunks = (xDim * yDim * zDim) / buffer.length;
		int leftover = (xDim * yDim * zDim) % buffer.length;
		
		try {
			maskBuffer.clear();
			clearBuffer();
			
			// There is no closing check here, and any failure reports the mask as empty.
			for(int chunk = 0; chunk < chunks; chunk++) {
				maskBuffer.get(buffer, 0, buffer.length);
			
				for(int k = 0; k < buffer.length; k++) {
					if(buffer[k] != 0)
						return false;
				}
			}
			
			maskBuffer.get(buffer, 0, leftover);
			
			for(int k = 0; k < leftover; k++) {
				if(buffer[k] != 0)
					return false;
			}
			
			return true;
		} catch(Exception e) {
			System.err.println("ROIManager.isEmpty(): " + e.getMessage());
			return true;
		}
	}
	
	/**
	 * Checks to see if a mask is empty, ignoring other
	 * possible ROIs in the same mask; if all the mask bits
	 * for the desired ROI are off, returns true, otherwise
	 * returns false
	 */
	public boolean isEmptyOf(int roiIndex) {
		int chunks = (xDim * yDim * zDim) / buffer.length;
		int leftover = (xDim * yDim * zDim) % buffer.length;
		
		try {
			maskBuffer.clear();
			clearBuffer();
			
			for(int chunk = 0; chunk < chunks; chunk++) {
				// Check if the user has closed the program,
				// and if so, throw an exception to clean up
				// and reset variables
				if(user.isClosing())
					throw new KillException();
				
				maskBuffer.get(buffer, 0, buffer.length);
			
				for(int k = 0; k < buffer.length; k++) {
					if((buffer[k] & storedMask[roiIndex]) != 0)
						return false;
				}
			}

			if(user.isClosing())
				throw new Exception();
			
			maskBuffer.get(buffer, 0, leftover);
			
			for(int k = 0; k < leftover; k++) {
				if((buffer[k] & storedMask[roiIndex]) != 0)
					return false;
			}
			
			return true;
		} catch(KillException e) {
			System.err.println(e.getMessage());
		} catch(Exception e) {
			System.err.println(e.getMessage());
		}
		
		// A stopped or failed scan also reports the ROI as empty.
		return true;
	}
	
	/**
	 * Sets the ROI as "saved" (not dirty)
	 */
	public void setAsSaved() {
		isDirty = false;
	}
	
	/**
	 * Gets if the ROI has changed (is dirty)
	 */
	public boolean isDirty() {
		return isDirty;
	}
	
	public void setUndoDimensions(int undoXMin, int undoXMax, int undoYMin, int undoYMax, int undoZMin, int undoZMax, int undoDirection) {
		this.undoXMin = undoXMin;
		this.undoXMax = undoXMax;
		this.undoYMin = undoYMin;
		this.undoYMax = undoYMax;
		this.undoZMin = undoZMin;
		this.undoZMax = undoZMax;
		this.undoDirection = undoDirection;
		// Any special order set before this call is dropped, so it has to be set afterwards.
		isUndoSpecialOrder = false;
	}
	
	/**
	 * Runs on its own thread and returns at once. Each pass writes the current voxels into one
	 * clipboard while reading the stored ones from the other, so calling it again swaps back.
	 * hasUndo picks which clipboard is read.
	 */
	public void undoROI() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				isDirty = true;
				boolean showProgress = ((undoXMin != undoXMax) && (undoYMin != undoYMax) && (undoZMin != undoZMax));
				ProgressBar bar = null;
				byte state = 0;
				ROIClipboard in, out;
				
				editingDisabled = true;
				
				if(showProgress)
					bar = new ProgressBar(pbListener, "Reverting ROI");
				
				// The flags are swapped before the copy starts, so they stay swapped even if the
				// copy fails or is stopped.
				if(hasUndo) {
					in = redoClipboard;
					out = undoClipboard;
					hasUndo = false;
					hasRedo = true;
				} else {
					in = undoClipboard;
					out = redoClipboard;
					hasUndo = true;
					hasRedo = false;
				}
				
				try {
					out.initializeGetting();
					in.initializePutting();
					
					// A direction other than 0, 1 or 2 copies nothing, but the clipboards are
					// still finished and the flags swapped.
					if(undoDirection == 0) {
						if(showProgress)
							bar.init(undoZMin, undoZMin, undoZMax);
						
						for(int z = undoZMin; z <= undoZMax; z++) {
							if(showProgress)
								bar.setValue(z);
							
							for(int y = undoYMin; y <= undoYMax; y++) {
								for(int x = undoXMin; x <= undoXMax; x++) {
									// Check if the user has closed the program,
									// and if so, throw an exception to clean up
									// and reset variables
									if(user.isClosing())
										throw new KillException();
									
									int index;
									
									// With a special order only the outer axis is remapped: the
									// loop value indexes undoSpecialOrder, which must hold entries
									// from undoZMin up to undoZMax.
									if(isUndoSpecialOrder)
										index = x + (xDim * y) + (xDim * yDim * undoSpecialOrder[z]);
									else
										index = x + (xDim * y) + (xDim * yDim * z);
									
									// Values must come out of the clipboard in the same order they
									// were put, so undoDirection and the loop order must match how
									// the clipboard was filled.
									in.put(maskBuffer.get(index));
									byte value = out.get();
									state |= value;
									maskBuffer.put(index, value);
								}
							}
						}
						
						if(showProgress)
							bar.setValue(bar.getMax());
					} else if(undoDirection == 1) {
						if(showProgress)
							bar.init(undoYMin, undoYMin, undoYMax);
						
						for(int y = undoYMin; y <= undoYMax; y++) {
							if(showProgress)
								bar.setValue(y);
							
							for(int z = undoZMin; z <= undoZMax; z++) {
								for(int x = undoXMin; x <= undoXMax; x++) {
									// Check if the user has closed the program,
									// and if so, throw an exception to clean up
									// and reset variables
									if(user.isClosing())
										throw new KillException();
									
									int index;
									
									if(isUndoSpecialOrder)
										index = x + (xDim * undoSpecialOrder[y]) + (xDim * yDim * z);
									else
										index = x + (xDim * y) + (xDim * yDim * z);
									
									in.put(maskBuffer.get(index));
									byte value = out.get();
									state |= value;
									maskBuffer.put(index, value);
								}
							}
						}
						
						if(showProgress)
							bar.setValue(bar.getMax());
					} else if(undoDirection == 2) {
						if(showProgress)
							bar.init(undoXMin, undoXMin, undoXMax);
					
						for(int x = undoXMin; x <= undoXMax; x++) {
							if(showProgress)
								bar.setValue(x);
							
							for(int z = undoZMin; z <= undoZMax; z++) {
								for(int y = undoYMin; y <= undoYMax; y++) {
									// Check if the user has closed the program,
									// and if so, throw an exception to clean up
									// and reset variables
									if(user.isClosing())
										throw new KillException();
									
									int index;
									
									if(isUndoSpecialOrder)
										index = undoSpecialOrder[x] + (xDim * y) + (xDim * yDim * z);
									else
										index = x + (xDim * y) + (xDim * yDim * z);
									
									in.put(maskBuffer.get(index));
									byte value = out.get();
									state |= value;
									maskBuffer.put(index, value);
								}
							}
						}
					
						if(showProgress)
							bar.setValue(bar.getMax());
					}
					
					out.finishGetting();
					in.finishPutting();
				
					usedROIs = findAllUsedROIs();
					selectedROIs = 0;
					
					editingDisabled = false;
					
					user.roiHasChanged(rois[currentROI], "reverted");
					user.roiSelectionHasChanged();
				} catch(KillException e) {
					System.err.println("Exception while undoing ROI!");
					System.err.println(e.toString());
					
					if(Volume.PRINT_STACK_TRACES)
						e.printStackTrace(System.err);
					
					if(bar != null)
						bar.setValue(bar.getMax());
					
					editingDisabled = false;
				} catch(Exception e) {
					System.err.println("Exception while undoing ROI!");
					System.err.println(e.toString());
					
					if(Volume.PRINT_STACK_TRACES)
						e.printStackTrace(System.err);
					
					if(bar != null)
						bar.setValue(bar.getMax());
					
					// On a general failure usedROIs is recomputed and listeners are told with a
					// null action.
					usedROIs = findAllUsedROIs();
					selectedROIs = 0;
					
					editingDisabled = false;
					
					user.roiHasChanged(rois[currentROI], null);
					user.roiSelectionHasChanged();
				}
			}
		}).start();
	}
	
	/**
	 * Reflects the object across the respective "wall" through the whole volume.
	 * @param sliceDirection int The respective view in which the reflection is occurring
	 * @param n int The axis across which the object is reflected
	 * @param isVertical boolean Whether the reflection is vertical
	 */
	public void reflect(int sliceDirection, int n, boolean isVertical) {
		doReflection(0, xDim-2, 0, yDim-2, 0, zDim-2, sliceDirection, n, isVertical);
	}
	
	/**
	 * Reflects the object across the respective "wall", limited to a specific slice index.
	 * @param sliceNum int The slice index to which the reflection is limited
	 * @param sliceDirection int The respective view in which the reflection is occurring
	 * @param n int The axis across which the object is reflected
	 * @param isVertical boolean Whether the reflection is vertical
	 */
	public void reflect(int sliceNum, int sliceDirection, int n, boolean isVertical) {
		int xMin = 0, yMin = 0, zMin = 0;
		int xMax = xDim-2, yMax = yDim-2, zMax = zDim-2;
		
		// Direction 0 fixes z, 1 fixes y and 2 fixes x. Any other value leaves the whole range.
		if(sliceDirection == 0) {
			zMin = zMax = sliceNum;
		} else if(sliceDirection == 1) {
			yMin = yMax = sliceNum;
		} else if(sliceDirection == 2) {
			xMin = xMax = sliceNum;
		}
		
		doReflection(xMin, xMax, yMin, yMax, zMin, zMax, sliceDirection, n, isVertical);
	}
}
