/*
 * Base for voxel label buffers in which each voxel holds a bit set, one bit per ROI color. The
 * subclass supplies the storage, series handling and bounds scans. This class keeps four shared
 * long bitmasks, highlighted, inited, selected and used, each using the same bit-per-color layout.
 * It also keeps the fixed volume dimensions.
 */
package edu.garsalio.ric.roi.mask.buffers;

import edu.garsalio.ric.roi.mask.ROIMaskBuffer;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.VolumeROI;

import java.nio.ByteBuffer;
import java.util.Arrays;

public abstract class AbstractROIBuffer implements ROIMaskBuffer, VolumeROI {

   public static final int DEFAULT_COLORS = 8;
   public final static int MAX_COLORS = 64;
   public final static long ALL_BITS_ON = 0xFFFFFFFFFFFFFFFFl;
   /**
    * Lookup table where MASKS[i] is the bit for color i, for example MASKS[5] = 32; filled once by
    * the static block below.
    */
   static final long[] MASKS = new long[MAX_COLORS];

   static {
      for (int ctr = 0; ctr < MAX_COLORS; ctr++) {
         MASKS[ctr] = 1l << ctr;
      }
   }

   /**
    * The four masks are plain fields with no synchronization; add sets bits, remove clears them
    * and set replaces the whole mask.
    */
   private long highlighted;
   private long inited;
   private long selected;
   private long used;

   protected final int xDim;
   protected final int yDim;
   protected final int zDim;

   protected AbstractROIBuffer(int xDim, int yDim, int zDim) {
      this.xDim = xDim;
      this.yDim = yDim;
      this.zDim = zDim;
   }

   public void addHighlighted(long mask) {
      highlighted |= mask;
   }

   public void addInited(long mask) {
      inited |= mask;
   }

   public void addSelected(long mask) {
      selected |= mask;
   }

   public void addUsed(long mask) {
      used |= mask;
   }

   public abstract void clear();

   public abstract void clearCopyBuffer();

   public void clearSelected() {
      selected = 0;
   }

   public abstract long findMaxBitValue();

   @Override
   public abstract long get(int offset, int index);

   public abstract ByteBuffer[] getByteBuffers();

   public abstract long getCopy(int offset);

   @Override
   public abstract long getCurrent(int offset);

   public long getHighlighted() {
      return highlighted;
   }

   public long getInited() {
      return inited;
   }

   @Override
   public abstract int getMaximumColors();

   public abstract byte[] getNextSlice(int index);

   public abstract byte[] getNextSliceCurrent();

   public abstract ImageBounds getROIBounds(long mask, int index);

   public abstract ImageBounds getROIBoundsCurrent(long mask);

   public long getSelected() {
      return selected;
   }

   public abstract int getSeriesIndex();

   @Override
   public abstract int getSeriesLength();

   public long getUsed() {
      return used;
   }

   public int getX() {
      return xDim;
   }

   public int getY() {
      return yDim;
   }

   public int getZ() {
      return zDim;
   }

   public abstract boolean hasBuffer();

   public abstract boolean isEmpty();

   public abstract boolean isEmptyOf(int roiNum);

   public abstract long isEmptyOf(long roiMask);

   public abstract void makeBuffer(int volSize, int sliceSize);

   public abstract void makeBufferSeries(int timepoints, int volSize, int sliceSize);

   public abstract void makeCopyBuffer(int volSize);

   public abstract void put(int offset, int index, long val);

   public abstract void putCopy(int offset, long val);

   public abstract void putCurrent(int offset, long val);

   public void removeHighlighted(long mask) {
      // Clears only the given bits, so highlighted 0b1011 with mask 0b0010 becomes 0b1001.
      highlighted &= (~mask);
   }

   public void removeSelected(long mask) {
      selected &= (~mask);
   }

   public abstract void rewind();

   public void selectAll() {
      // Selection becomes exactly the used colors, replacing any earlier selection.
      selected = used;
   }

   public void setHighlighted(long mask) {
      highlighted = mask;
   }

   public void setInited(long mask) {
      inited = mask;
   }

   public void setSelected(long mask) {
      selected = mask;
   }

   public abstract void setSeriesIndex(int index);

   public void setUsed(long mask) {
      used = mask;
   }

   public static long[] getMasks() {
      // Hands out a copy so callers cannot change the shared MASKS table.
      return Arrays.copyOf(MASKS, MASKS.length);
   }
}
