/*
 * Holds the surface quads for one slice of a ROI volume and builds them from two sources. The
 * outline path of the ROI shape is extruded one slice thick to form side walls. The per-voxel mask
 * gives faces wherever the 0x10 bit changes between this slice and the one before it. maskData
 * carries the previous slice's mask in and this slice's mask out to the next slice, so slices must
 * be rebuilt in chain order from the top. The top and bottom flags add cap faces at the ends of
 * the chain.
 */
package edu.garsalio.ric.mango.viewersurface.core;

import edu.garsalio.ric.mango.viewersurface.SurfacePosition;
import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.roi.mask.display.ROIShape;

import java.awt.geom.PathIterator;
import java.util.Vector;

import javax.vecmath.Point3f;

public class ROISlice {
  private ROISlice next;
  private boolean top, bottom;
  /**
   * Before a build this holds the mask of the slice built before this one, and after the build it
   * holds this slice's mask. Because the reference is handed to the next slice, every slice after
   * the top shares one array.
   */
  private byte[] maskData;
  /**
   * Cleared and refilled on each makeQuads. ROI reads it when packing the vertex buffer.
   */
  private final Vector<Quad> quads;
  private final int slice;
  private final int direction;
  private final int xDim, yDim;

  /**
   * Both stored sizes are one larger than given, and the mask is indexed as ctrX + ctrY * xDim
   * over that grid. For a 4-by-3 slice that gives 5 by 4 = 20 cells, and cell (2,1) sits at index
   * 7.
   */
  protected ROISlice(int xDim, int yDim, int slice, int direction) {
    this.xDim = xDim + 1;
    this.yDim = yDim + 1;
    this.slice = slice;
    this.direction = direction;

    quads = new Vector<Quad>();
  }

  public byte[] getMaskData() {
    return maskData;
  }

  public ROISlice getNext() {
    return next;
  }

  public int getQuadCount() {
    return quads.size();
  }

  public Vector<Quad> getQuads() {
    return quads;
  }

  public int getSlice() {
    return slice;
  }

  public boolean isBottom() {
    return bottom;
  }

  public boolean isTop() {
    return top;
  }

  public void setBottom(boolean bottom) {
    this.bottom = bottom;
  }

  public void setMaskData(byte[] maskData) {
    this.maskData = maskData;
  }

  public void setNext(ROISlice next) {
    this.next = next;
  }

  public void setTop(boolean top) {
    this.top = top;
  }

  @Override
  public String toString() {
    // Shows the next slice's index, or -1 at the end of the chain.
    return "ROISlice [next=" + (next != null ? next.slice : -1) + ", top=" + top + ", bottom=" + bottom + ", slice=" + slice + "]";
  }

  /**
   * Copies into the existing array, so maskData must be non-null and at least as long as the
   * source or arraycopy throws. Because the array is shared along the chain, every slice that
   * holds it sees the new contents.
   */
  protected void copyMaskData(byte[] roiMaskData) {
    System.arraycopy(roiMaskData, 0, maskData, 0, roiMaskData.length);
  }

  /**
   * Clearing comes first so that the plane and across-plane quads replace the old ones. Handing
   * maskData on comes last, once it holds this slice's mask. A non-top slice needs maskData set
   * beforehand, by the previous slice or by setMaskData.
   */
  protected void makeQuads(ROIShape roi, SurfaceViewer renderer) {
    reset();

    if(direction == 0) {
      makeAxialPlaneQuads(roi, renderer);
    }
    else if(direction == 1) {
      makeCoronalPlaneQuads(roi, renderer);
    }
    else if(direction == 2) {
      makeSagittalPlaneQuads(roi, renderer);
    }

    makeAcrossPlaneQuads(roi, renderer);

    // Passes the reference, not a copy, so the next slice compares against the mask just stored
    // here.
    if(next != null) {
      next.setMaskData(maskData);
    }
  }

  private void reset() {
    quads.clear();
  }

  private void makeAcrossPlaneQuads(ROIShape roi, SurfaceViewer renderer) {
    byte[] roiMaskData = roi.getMaskData();

    // With no slice above, the top gets a cap face for every cell with the bit set. A fresh array
    // follows so the top never writes into an array it was handed earlier.
    if(top) {
      // Make quads for every voxel in this slice in this column
      for(int ctrY = 0; ctrY < yDim; ctrY++) {
        for(int ctrX = 0; ctrX < xDim; ctrX++) {
          if((roiMaskData[ctrX + (ctrY * xDim)] & 0x10) != 0) {
            quads.add(makeQuad(renderer, ctrX, ctrY));
          }
        }
      }

      maskData = new byte[xDim * yDim];
      System.arraycopy(roiMaskData, 0, maskData, 0, roiMaskData.length);
    }
    else {
      // Make quads for every pair of voxels where the top does not match the
      // bottom in this column.

      for(int ctrY = 0; ctrY < yDim; ctrY++) {
        for(int ctrX = 0; ctrX < xDim; ctrX++) {
          // A face goes where the bit flips between the previous slice and this one. For example,
          // a cell set above and clear here gets a quad at this slice's plane.
          if((roiMaskData[ctrX + (ctrY * xDim)] & 0x10) != (maskData[ctrX + (ctrY * xDim)] & 0x10)) { // Mismatched
                                                                                                       // values
            quads.add(makeQuad(renderer, ctrX, ctrY));
          }
        }
      }

      // The current mask is stored only after the comparison, so the next slice compares against
      // this slice rather than the older one.
      System.arraycopy(roiMaskData, 0, maskData, 0, roiMaskData.length);
    }

    // The far side is closed with caps at plane slice + 1. A one-slice chain is both top and
    // bottom, so it gets caps on both sides.
    if(bottom) {
      // Make quads for every voxel in the slice in this column
      for(int ctrY = 0; ctrY < yDim; ctrY++) {
        for(int ctrX = 0; ctrX < xDim; ctrX++) {
          if((roiMaskData[ctrX + (ctrY * xDim)] & 0x10) != 0) {
            quads.add(makeQuad(renderer, ctrX, ctrY, slice + 1));
          }
        }
      }
    }
  }

  /**
   * Walks the ROI outline, mapping path x and y to world X and Y with the slice index as Z. Each
   * edge becomes a wall quad from this slice's Z to the next slice's Z.
   */
  private void makeAxialPlaneQuads(ROIShape roi, SurfaceViewer renderer) {
    SurfacePosition position = renderer.getPosition();
    double xSize = renderer.getViewer().getXSize();
    double ySize = renderer.getViewer().getYSize();
    double zSize = renderer.getViewer().getZSize();
    float[] coords = new float[3];
    float[] current = new float[3];
    float[] previous = new float[3];
    float[] first = new float[3];
    float axialZoffset;
    float coronalZoffset;
    float sagittalZoffset;
    float nextSlice;

    // Half of each voxel size, subtracted from every converted coordinate.
    axialZoffset = (float) (zSize / 2d);
    coronalZoffset = (float) (ySize / 2d);
    sagittalZoffset = (float) (xSize / 2d);

    PathIterator pi = roi.getPathIterator();
    Quad quad;
    int type;

    while(!pi.isDone()) {
      type = pi.currentSegment(coords);

      // SEG_CLOSE returns no points, so coords still holds the last segment's point. That makes
      // current the last vertex, and the quad closes the loop back to first.
      if(type == PathIterator.SEG_CLOSE) {
        current[0] = position.convertX(coords[0]) - sagittalZoffset;
        current[1] = position.convertY(coords[1]) - coronalZoffset;
        current[2] = position.convertZ(slice) - axialZoffset;
        nextSlice = position.convertZ(slice + 1) - axialZoffset;

        // Voxel indices are truncated from the path's float coordinates.
        quad = new Quad((int) coords[0], (int) coords[1], slice);

        quad.p1 = new Point3f(current[0], current[1], current[2]);
        quad.p2 = new Point3f(first[0], first[1], first[2]);
        quad.p3 = new Point3f(first[0], first[1], nextSlice);
        quad.p4 = new Point3f(current[0], current[1], nextSlice);

        quads.add(quad);
      }
      else if(type == PathIterator.SEG_MOVETO) {
        // Starts a subpath and makes no quad. It records the start so that SEG_CLOSE can return to
        // it and the first SEG_LINETO can begin from it.
        first[0] = position.convertX(coords[0]) - sagittalZoffset;
        first[1] = position.convertY(coords[1]) - coronalZoffset;
        first[2] = position.convertZ(slice) - axialZoffset;

        previous[0] = first[0];
        previous[1] = first[1];
        previous[2] = first[2];
      }
      else if(type == PathIterator.SEG_LINETO) {
        current[0] = position.convertX(coords[0]) - sagittalZoffset;
        current[1] = position.convertY(coords[1]) - coronalZoffset;
        current[2] = position.convertZ(slice) - axialZoffset;
        nextSlice = position.convertZ(slice + 1) - axialZoffset;

        quad = new Quad((int) coords[0], (int) coords[1], slice);

        // p1 to p2 runs along the segment at this slice's depth, and p3 and p4 return along the
        // same segment at the next slice's depth.
        quad.p1 = new Point3f(previous[0], previous[1], previous[2]);
        quad.p2 = new Point3f(current[0], current[1], current[2]);
        quad.p3 = new Point3f(current[0], current[1], nextSlice);
        quad.p4 = new Point3f(previous[0], previous[1], nextSlice);

        quads.add(quad);

        // The end of this segment becomes the start of the next one.
        previous[0] = current[0];
        previous[1] = current[1];
        previous[2] = current[2];
      }
      pi.next();
    }
  }

  /**
   * Same outline walk as the axial case, except that path x maps to X, path y maps to Z and the
   * slice index to Y. The walls are extruded along Y.
   */
  private void makeCoronalPlaneQuads(ROIShape roi, SurfaceViewer renderer) {
    SurfacePosition position = renderer.getPosition();
    double xSize = renderer.getViewer().getXSize();
    double ySize = renderer.getViewer().getYSize();
    double zSize = renderer.getViewer().getZSize();
    float[] coords = new float[3];
    float[] current = new float[3];
    float[] previous = new float[3];
    float[] first = new float[3];
    float axialZoffset;
    float coronalZoffset;
    float sagittalZoffset;
    float nextSlice;

    axialZoffset = (float) (zSize / 2d);
    coronalZoffset = (float) (ySize / 2d);
    sagittalZoffset = (float) (xSize / 2d);

    PathIterator pi = roi.getPathIterator();
    Quad quad;
    int type;

    while(!pi.isDone()) {
      type = pi.currentSegment(coords);

      if(type == PathIterator.SEG_CLOSE) {
        current[0] = position.convertX(coords[0]) - sagittalZoffset;
        current[1] = position.convertY(slice) - coronalZoffset;
        current[2] = position.convertZ(coords[1]) - axialZoffset;
        nextSlice = position.convertY(slice + 1) - coronalZoffset;

        quad = new Quad((int) coords[0], slice, (int) coords[1]);

        quad.p1 = new Point3f(current[0], current[1], current[2]);
        quad.p2 = new Point3f(first[0], first[1], first[2]);
        quad.p3 = new Point3f(first[0], nextSlice, first[2]);
        quad.p4 = new Point3f(current[0], nextSlice, current[2]);

        quads.add(quad);
      }
      else if(type == PathIterator.SEG_MOVETO) {
        first[0] = position.convertX(coords[0]) - sagittalZoffset;
        first[1] = position.convertY(slice) - coronalZoffset;
        first[2] = position.convertZ(coords[1]) - axialZoffset;

        previous[0] = first[0];
        previous[1] = first[1];
        previous[2] = first[2];
      }
      else if(type == PathIterator.SEG_LINETO) {
        current[0] = position.convertX(coords[0]) - sagittalZoffset;
        current[1] = position.convertY(slice) - coronalZoffset;
        current[2] = position.convertZ(coords[1]) - axialZoffset;
        nextSlice = position.convertY(slice + 1) - coronalZoffset;

        quad = new Quad((int) coords[0], slice, (int) coords[1]);

        quad.p1 = new Point3f(previous[0], previous[1], previous[2]);
        quad.p2 = new Point3f(current[0], current[1], current[2]);
        quad.p3 = new Point3f(current[0], nextSlice, current[2]);
        quad.p4 = new Point3f(previous[0], nextSlice, previous[2]);

        quads.add(quad);

        previous[0] = current[0];
        previous[1] = current[1];
        previous[2] = current[2];
      }

      pi.next();
    }
  }

  /**
   * Places the face on this slice's own plane, which is the case for every call except the bottom
   * cap.
   */
  private Quad makeQuad(SurfaceViewer renderer, int ctrX, int ctrY) {
    return makeQuad(renderer, ctrX, ctrY, slice);
  }

  /**
   * Builds one face of voxel size perpendicular to the slicing axis. The two in-plane axes span ±
   * half a voxel around the converted cell position, and the across-plane coordinate at plane is
   * shifted back half a voxel. The Quad indices use slice even when plane is slice + 1. Any other
   * direction returns null.
   */
  private Quad makeQuad(SurfaceViewer renderer, int ctrX, int ctrY, int plane) {
    Quad quad = null;
    SurfacePosition position = renderer.getPosition();
    double xSize = renderer.getViewer().getXSize();
    double ySize = renderer.getViewer().getYSize();
    double zSize = renderer.getViewer().getZSize();
    float axialZoffset;
    float coronalZoffset;
    float sagittalZoffset;
    float xLoc, yLoc, zLoc;

    axialZoffset = (float) (zSize / 2d);
    coronalZoffset = (float) (ySize / 2d);
    sagittalZoffset = (float) (xSize / 2d);

    if(direction == 0) {
      quad = new Quad(ctrX, ctrY, slice);

      xLoc = position.convertX(ctrX);
      yLoc = position.convertY(ctrY);
      zLoc = position.convertZ(plane) - axialZoffset;

      // The corners go (-,-), (-,+), (+,+), (+,-), so they wind once around the rectangle.
      quad.p1 = new Point3f(xLoc - sagittalZoffset, yLoc - coronalZoffset, zLoc);
      quad.p2 = new Point3f(xLoc - sagittalZoffset, yLoc + coronalZoffset, zLoc);
      quad.p3 = new Point3f(xLoc + sagittalZoffset, yLoc + coronalZoffset, zLoc);
      quad.p4 = new Point3f(xLoc + sagittalZoffset, yLoc - coronalZoffset, zLoc);
    }
    else if(direction == 1) {
      quad = new Quad(ctrX, slice, ctrY);

      xLoc = position.convertX(ctrX);
      yLoc = position.convertY(plane) - coronalZoffset;
      zLoc = position.convertZ(ctrY);

      quad.p1 = new Point3f(xLoc - sagittalZoffset, yLoc, zLoc - axialZoffset);
      quad.p2 = new Point3f(xLoc - sagittalZoffset, yLoc, zLoc + axialZoffset);
      quad.p3 = new Point3f(xLoc + sagittalZoffset, yLoc, zLoc + axialZoffset);
      quad.p4 = new Point3f(xLoc + sagittalZoffset, yLoc, zLoc - axialZoffset);
    }
    else if(direction == 2) {
      quad = new Quad(slice, ctrX, ctrY);

      xLoc = position.convertX(plane) - sagittalZoffset;
      yLoc = position.convertY(ctrX);
      zLoc = position.convertZ(ctrY);

      quad.p1 = new Point3f(xLoc, yLoc - coronalZoffset, zLoc - axialZoffset);
      quad.p2 = new Point3f(xLoc, yLoc - coronalZoffset, zLoc + axialZoffset);
      quad.p3 = new Point3f(xLoc, yLoc + coronalZoffset, zLoc + axialZoffset);
      quad.p4 = new Point3f(xLoc, yLoc + coronalZoffset, zLoc - axialZoffset);
    }
    return quad;
  }

  /**
   * Outline walk with path x mapped to Y, path y to Z and the slice index to X. The walls are
   * extruded along X.
   */
  private void makeSagittalPlaneQuads(ROIShape roi, SurfaceViewer renderer) {
    SurfacePosition position = renderer.getPosition();
    double xSize = renderer.getViewer().getXSize();
    double ySize = renderer.getViewer().getYSize();
    double zSize = renderer.getViewer().getZSize();
    float[] coords = new float[3];
    float[] current = new float[3];
    float[] previous = new float[3];
    float[] first = new float[3];
    float axialZoffset;
    float coronalZoffset;
    float sagittalZoffset;
    float nextSlice;

    axialZoffset = (float) (zSize / 2d);
    coronalZoffset = (float) (ySize / 2d);
    sagittalZoffset = (float) (xSize / 2d);

    PathIterator pi = roi.getPathIterator();
    Quad quad;
    int type;

    while(!pi.isDone()) {
      type = pi.currentSegment(coords);

      if(type == PathIterator.SEG_CLOSE) {
        current[0] = position.convertX(slice) - sagittalZoffset;
        current[1] = position.convertY(coords[0]) - coronalZoffset;
        current[2] = position.convertZ(coords[1]) - axialZoffset;
        nextSlice = position.convertX(slice + 1) - sagittalZoffset;

        quad = new Quad(slice, (int) coords[0], (int) coords[1]);

        quad.p1 = new Point3f(current[0], current[1], current[2]);
        quad.p2 = new Point3f(first[0], first[1], first[2]);
        quad.p3 = new Point3f(nextSlice, first[1], first[2]);
        quad.p4 = new Point3f(nextSlice, current[1], current[2]);

        quads.add(quad);
      }
      else if(type == PathIterator.SEG_MOVETO) {
        first[0] = position.convertX(slice) - sagittalZoffset;
        first[1] = position.convertY(coords[0]) - coronalZoffset;
        first[2] = position.convertZ(coords[1]) - axialZoffset;

        previous[0] = first[0];
        previous[1] = first[1];
        previous[2] = first[2];
      }
      else if(type == PathIterator.SEG_LINETO) {
        current[0] = position.convertX(slice) - sagittalZoffset;
        current[1] = position.convertY(coords[0]) - coronalZoffset;
        current[2] = position.convertZ(coords[1]) - axialZoffset;
        nextSlice = position.convertX(slice + 1) - sagittalZoffset;

        quad = new Quad(slice, (int) coords[0], (int) coords[1]);

        quad.p1 = new Point3f(previous[0], previous[1], previous[2]);
        quad.p2 = new Point3f(current[0], current[1], current[2]);
        quad.p3 = new Point3f(nextSlice, current[1], current[2]);
        quad.p4 = new Point3f(nextSlice, previous[1], previous[2]);

        quads.add(quad);

        previous[0] = current[0];
        previous[1] = current[1];
        previous[2] = current[2];
      }

      pi.next();
    }
  }
}
