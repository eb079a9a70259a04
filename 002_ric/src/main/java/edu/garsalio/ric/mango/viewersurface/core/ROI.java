/*
 * Builds and double-buffers the vertex data for a 3D ROI surface. The volume is split along one of
 * three axes into a chain of ROISlice objects. Callers rebuild slices through makeQuads or
 * replaceQuads. Then createQuadBuffer packs the quads of all slices into a working direct
 * FloatBuffer and raises needsBufferSwitch. switchBuffered makes that buffer the one getQuads
 * returns and keeps the old one for reuse.
 */
package edu.garsalio.ric.mango.viewersurface.core;

import com.jogamp.common.nio.Buffers;

import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.roi.mask.display.ROIShape;

import java.nio.FloatBuffer;
import java.util.Iterator;

public class ROI {
  /**
   * Headroom used when the working buffer must grow. For 100 quads it allocates (int)(100 * 1.1) =
   * 110 quads, which is 1320 floats, so the buffer is reused until the count passes 110.
   */
  public static final double BUFFER_RATIO = 1.1;

  private final int xDim, yDim, zDim;
  private ROISlice[] slices;
  private int direction;
  private int quadCount, workingQuadCount;
  /**
   * quadBuffer is the front buffer, read through getQuads and sized by quadCount. createQuadBuffer
   * fills workingBuffer, and switchBuffered swaps the two roles.
   */
  private FloatBuffer quadBuffer, workingBuffer;
  private boolean needsBufferSwitch;

  public ROI(int xDim, int yDim, int zDim, int direction) {
    this.xDim = xDim;
    this.yDim = yDim;
    this.zDim = zDim;

    reset(direction);
  }

  /**
   * Synchronized with switchBuffered so a swap cannot happen while the buffer is half filled. The
   * count comes first so makeBuffer can size the buffer from workingQuadCount.
   */
  public synchronized void createQuadBuffer() {
    workingQuadCount = countQuads();
    FloatBuffer buffer = makeBuffer();
    // A reused buffer must be written from position 0. Floats past the new count are left over
    // from the earlier fill.
    buffer.rewind();
    
    for(ROISlice slice : slices) {
      for(Iterator<Quad> it = slice.getQuads().iterator(); it.hasNext();) {
        Quad quad = it.next();
        putQuad(buffer, quad);
      }
    }
    
    needsBufferSwitch = true;
  }

  public int getDirection() {
    return direction;
  }

  /**
   * Returns the vertex count of the buffer last switched in, at four vertices per quad.
   */
  public int getNumQuads() {
    return quadCount * 4;
  }

  public FloatBuffer getQuads() {
    return quadBuffer;
  }

  public void makeQuads(ROIShape roi, SurfaceViewer renderer, int slice) {
    slices[slice].makeQuads(roi, renderer);
  }

  public boolean needsBufferSwitch() {
    return needsBufferSwitch;
  }

  public void replaceQuads(byte[] aboveData, ROIShape roi, SurfaceViewer renderer, int slice) {
    // The top slice has no neighbour above, so it takes the ROI's own mask. Other slices take
    // aboveData as their comparison baseline before rebuilding.
    if(slices[slice].isTop()) {

      slices[slice].copyMaskData(roi.getMaskData());
      slices[slice].makeQuads(roi, renderer);

    }
    else {
      slices[slice].copyMaskData(aboveData);
      slices[slice].makeQuads(roi, renderer);
    }
  }

  /**
   * Direction 0 slices along z into x-by-y planes, 1 along y into x-by-z, and 2 along x into
   * y-by-z. Any other value leaves slices unchanged. A zero dimension along the slicing axis
   * throws at slices[0].
   */
  public final void reset(int direction) {
    this.direction = direction;
    ROISlice previous;

    if(direction == 0) {
      previous = null;

      slices = new ROISlice[zDim];

      for(int ctr = 0; ctr < slices.length; ctr++) {
        slices[ctr] = new ROISlice(xDim, yDim, ctr, direction);
        if(previous != null) {
          previous.setNext(slices[ctr]);
        }
        previous = slices[ctr];
      }

      slices[0].setTop(true);
      slices[slices.length - 1].setBottom(true);
    }
    else if(direction == 1) {
      previous = null;

      slices = new ROISlice[yDim];

      for(int ctr = 0; ctr < slices.length; ctr++) {
        slices[ctr] = new ROISlice(xDim, zDim, ctr, direction);
        if(previous != null) {
          previous.setNext(slices[ctr]);
        }
        previous = slices[ctr];
      }

      slices[0].setTop(true);
      slices[slices.length - 1].setBottom(true);
    }
    else if(direction == 2) {
      previous = null;

      slices = new ROISlice[xDim];

      for(int ctr = 0; ctr < slices.length; ctr++) {
        slices[ctr] = new ROISlice(yDim, zDim, ctr, direction);
        if(previous != null) {
          previous.setNext(slices[ctr]);
        }
        previous = slices[ctr];
      }

      slices[0].setTop(true);
      slices[slices.length - 1].setBottom(true);
    }
  }

  public synchronized void switchBuffered() {
    FloatBuffer tempBuffer;

    tempBuffer = quadBuffer;
    quadBuffer = workingBuffer;
    // The count moves with the buffer so getNumQuads matches what getQuads returns.
    quadCount = workingQuadCount;
    workingBuffer = tempBuffer;

    needsBufferSwitch = false;
  }

  private int countQuads() {
    int count = 0;

    for(ROISlice slice : slices) {
      count += slice.getQuadCount();
    }

    return count;
  }

  private synchronized FloatBuffer makeBuffer() {
    // Dividing the capacity by 12 converts floats to quads, since each quad is 4 points of 3
    // floats.
    if(workingBuffer == null || (workingBuffer.capacity() / 12) < workingQuadCount) {
      workingBuffer = Buffers.newDirectFloatBuffer((int) (workingQuadCount * BUFFER_RATIO) * 4 * 3);
    }
    return workingBuffer;
  }

  private void putQuad(FloatBuffer buffer, Quad quad) {
    buffer.put(quad.p1.x);
    buffer.put(quad.p1.y);
    buffer.put(quad.p1.z);

    buffer.put(quad.p2.x);
    buffer.put(quad.p2.y);
    buffer.put(quad.p2.z);

    buffer.put(quad.p3.x);
    buffer.put(quad.p3.y);
    buffer.put(quad.p3.z);

    buffer.put(quad.p4.x);
    buffer.put(quad.p4.y);
    buffer.put(quad.p4.z);
  }
}
