/*
 * Stores ROI labels at one byte per voxel, so up to 8 colors fit as bits 0 to 7, with one
 * ByteBuffer per timepoint. Whole-volume scans read a buffer's slices one after another into a
 * reusable slice array. They call rewind first, which resets every position and zeroes that array.
 * An absolute offset and a series index select a voxel, and the "Current" methods use the stored
 * seriesIndex. makeBuffer or makeBufferSeries must run before reads, and makeCopyBuffer before the
 * copy methods.
 */
package edu.garsalio.ric.roi.mask.buffers;

import edu.garsalio.ric.volume.Image;
import edu.garsalio.ric.volume.ImageBounds;

import java.nio.ByteBuffer;

public class ROIByteBuffer extends AbstractROIBuffer {

   public final static int BYTES_PER_UNIT = 1;
   public final static int MAX_COLORS = 8;
   private ByteBuffer copyBuffer;
   private ByteBuffer[] buffers;
   private byte[] sliceBuffer;
   /**
    * After makeBuffer this holds the same array as sliceBuffer; clear drops sliceBuffer but keeps
    * this reference.
    */
   private byte[] workBuffer;
   private int seriesIndex;

   public ROIByteBuffer(int xDim, int yDim, int zDim) {
      super(xDim, yDim, zDim);
   }

   @Override
   public void clear() {
      buffers = null;
      sliceBuffer = null;
   }

   @Override
   public void clearCopyBuffer() {
      clearSliceBuffers();
      int length = copyBuffer.capacity();
      // Zeroed work array written repeatedly over the copy buffer; a capacity of 1000 with a
      // 100-byte slice takes 10 writes.
      int iterations = length / workBuffer.length;
      copyBuffer.rewind();
      for (int ctr = 0; ctr < iterations; ctr++) {
         copyBuffer.put(workBuffer, 0, workBuffer.length);
      }
   }

   @Override
   public long findMaxBitValue() {
      long max = 0;
      if (hasBuffer()) {
         for (ByteBuffer buffer : buffers) {
            int length = buffer.limit();
            for (int ctr = 0; ctr < length; ctr++) {
               // Masking with 0xff reads the byte as unsigned 0 to 255. Absolute get leaves buffer
               // positions unchanged.
               long value = buffer.get(ctr) & 0x000000ff;
               if (value > max) {
                  max = value;
               }
            }
         }
      }
      return max;
   }

   @Override
   public long get(int offset, int index) {
      // The byte is sign-extended to long, so a voxel with bit 7 set comes back negative.
      return buffers[index].get(offset);
   }

   @Override
   public ByteBuffer[] getByteBuffers() {
      return buffers;
   }

   @Override
   public long getCopy(int offset) {
      return copyBuffer.get(offset);
   }

   @Override
   public long getCurrent(int offset) {
      return get(offset, seriesIndex);
   }

   @Override
   public int getMaximumColors() {
      return MAX_COLORS;
   }

   public ByteBuffer[] getNaturalBuffers() {
      return buffers;
   }

   public byte[] getNaturalWorkBuffer() {
      return workBuffer;
   }

   @Override
   public byte[] getNextSlice(int index) {
      // Relative get advances the position by one slice, so repeated calls walk the volume from
      // the last rewind.
      buffers[index].get(sliceBuffer);
      return sliceBuffer;
   }

   @Override
   public byte[] getNextSliceCurrent() {
      return getNextSlice(seriesIndex);
   }

   @Override
   public ImageBounds getROIBounds(long mask, int indexVal) {
      int index = indexVal;
      rewind();
      // An index past the last timepoint is clamped to the last buffer.
      if (index >= buffers.length) {
         index = buffers.length - 1;
      }

      // Start with min at the far edge and max at zero. If no voxel matches, the result keeps min
      // greater than max, for example xMin = xDim - 1 and xMax = 0.
      int xMin = xDim - 1;
      int xMax = 0;
      int yMin = yDim - 1;
      int yMax = 0;
      int zMin = zDim - 1;
      int zMax = 0;

      for (int ctrZ = 0; ctrZ < zDim; ctrZ++) {
         buffers[index].get(workBuffer);
         for (int ctrY = 0; ctrY < yDim; ctrY++) {
            for (int ctrX = 0; ctrX < xDim; ctrX++) {
               // each pixel that has a color value
               if ((workBuffer[ctrX + (xDim * ctrY)] & mask) != 0) {
                  if (yMin > ctrY) {
                     yMin = ctrY;
                  }
                  if (yMax < ctrY) {
                     yMax = ctrY;
                  }
                  if (xMin > ctrX) {
                     xMin = ctrX;
                  }
                  if (xMax < ctrX) {
                     xMax = ctrX;
                  }
                  if (zMin > ctrZ) {
                     zMin = ctrZ;
                  }
                  if (zMax < ctrZ) {
                     zMax = ctrZ;
                  }
               }
            }
         }
      }

      // Inclusive voxel coordinates on all three axes.
      return new ImageBounds(xMin, xMax, yMin, yMax, zMin, zMax);
   }

   @Override
   public ImageBounds getROIBoundsCurrent(long mask) {
      return getROIBounds(mask, seriesIndex);
   }

   @Override
   public int getSeriesIndex() {
      return seriesIndex;
   }

   @Override
   public int getSeriesLength() {
      return buffers != null ? buffers.length : 0;
   }

   @Override
   public boolean hasBuffer() {
      return buffers != null;
   }

   @Override
   public boolean isEmpty() {
      int tDim = getSeriesLength();

      // Reset positions first so each of the zDim reads per timepoint starts at slice 0.
      rewind();
      for (int ctrT = 0; ctrT < tDim; ctrT++) {
         for (int ctrBuf = 0; ctrBuf < zDim; ctrBuf++) {
            buffers[ctrT].get(workBuffer, 0, workBuffer.length);
            for (byte element : workBuffer) {
               if (element != 0) {
                  return false;
               }
            }
         }
      }
      return true;
   }

   @Override
   public boolean isEmptyOf(int roiNum) {
      int tDim = getSeriesLength();

      rewind();
      for (int ctrT = 0; ctrT < tDim; ctrT++) {
         for (int ctrBuf = 0; ctrBuf < zDim; ctrBuf++) {
            buffers[ctrT].get(workBuffer, 0, workBuffer.length);
            for (byte element : workBuffer) {
               // MASKS[roiNum] selects one color's bit.
               if ((element & MASKS[roiNum]) != 0) {
                  return false;
               }
            }
         }
      }
      return true;
   }

   @Override
   public long isEmptyOf(long roiMask) {
      int tDim = getSeriesLength();
      long returnMask = 0;

      rewind();
      for (int ctrT = 0; ctrT < tDim; ctrT++) {
         for (int ctrBuf = 0; ctrBuf < zDim; ctrBuf++) {
            buffers[ctrT].get(workBuffer, 0, workBuffer.length);
            for (byte element : workBuffer) {
               // Accumulates every bit seen across all timepoints.
               returnMask |= element;
               // Stops early once all requested bits have turned up.
               if ((returnMask & roiMask) == roiMask) {
                  return roiMask;
               }

            }
         }
      }
      // Returns the requested bits that actually occur. Asking for 0b0101 when only bit 0 is
      // present gives 0b0001, and 0 means all are empty.
      return returnMask & roiMask;
   }

   @Override
   public void makeBuffer(int volSize, int sliceSize) {
      buffers = new ByteBuffer[1];
      buffers[0] = Image.makeBuffer(volSize);
      sliceBuffer = new byte[sliceSize];
      // The slice array also serves as the work array, so one slice-sized scratch array backs
      // every scan.
      workBuffer = sliceBuffer;
   }

   @Override
   public void makeBufferSeries(int timepoints, int volSize, int sliceSize) {
      buffers = new ByteBuffer[timepoints];
      for (int ctr = 0; ctr < timepoints; ctr++) {
         buffers[ctr] = Image.makeBuffer(volSize);
      }
      sliceBuffer = new byte[sliceSize];
      workBuffer = sliceBuffer;
   }

   @Override
   public void makeCopyBuffer(int volSize) {
      // Made only on the first call; later sizes are ignored.
      if (copyBuffer == null) {
         copyBuffer = Image.makeBuffer(volSize);
      }
   }

   @Override
   public void put(int offset, int index, long val) {
      // Only the low 8 bits of val are stored.
      buffers[index].put(offset, (byte) val);
   }

   @Override
   public void putCopy(int offset, long val) {
      copyBuffer.put(offset, (byte) val);
   }

   @Override
   public void putCurrent(int offset, long val) {
      put(offset, seriesIndex, val);
   }

   @Override
   public void rewind() {
      // Resets every read position and zeroes the work array, once makeBuffer has made it.
      if (buffers != null) {
         for (ByteBuffer buffer : buffers) {
            buffer.rewind();
         }
      }
      if (copyBuffer != null) {
         copyBuffer.rewind();
      }
      if (workBuffer != null) {
         clearSliceBuffers();
      }
   }

   @Override
   public void setSeriesIndex(int index) {
      // An index at or past the series length leaves the current index unchanged.
      if (index < buffers.length) {
         seriesIndex = index;
      }
   }

   private void clearSliceBuffers() {
      for (int ctr = 0; ctr < workBuffer.length; ctr++) {
         workBuffer[ctr] = 0;
      }
   }
}
