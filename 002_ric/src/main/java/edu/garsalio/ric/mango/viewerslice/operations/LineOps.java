/*
 * Samples volume values along a line drawn on one slice and returns one value for each
 * interpolated point. The line supplies its points either in voxel units or in millimeter units
 * scaled by a multiplier. Each 2D point is placed in 3D using the line's slice direction and slice
 * number, then read through a VolumeData built over the same VolumeManager.
 */
package edu.garsalio.ric.mango.viewerslice.operations;

import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.roi.Line;
import edu.garsalio.ric.volume.VolumeData;

import java.awt.geom.Point2D;
import java.util.Iterator;
import java.util.Vector;

public class LineOps {

    private final VolumeManager user;

    public LineOps(final VolumeManager user) {
        this.user = user;
    }

    @SuppressWarnings("boxing")
    public double[] getValues(final Line line, final boolean millimeter, final double multiplier) {

        Vector<Point2D> points = null;
        if (millimeter) {
            points = line.makeInterpolatedPointsMM(multiplier);
        } else {
            points = line.makeInterpolatedPoints();
        }

        // The result has exactly one entry per interpolated point, so an empty point list yields
        // an empty array.
        final double[] values = new double[points.size()];

        final Iterator<Point2D> it = points.iterator();
        final int sliceDirection = line.getSliceDirection();
        final int sliceNum = line.getSliceNum();

        double ctrX, ctrY, ctrZ;

        // A new VolumeData is built on every call rather than being stored as a field.
        final VolumeData volData = new VolumeData(user);

        int index = 0;

        // Only the size along the slice axis is used, and only in millimeter mode, to turn the
        // slice number into millimeters.
        final double xSize = user.getBaseVolume().getXSize();
        final double ySize = user.getBaseVolume().getYSize();
        final double zSize = user.getBaseVolume().getZSize();

        while (it.hasNext()) {
            final Point2D currentPoint = it.next();
            // direction 0 maps the point to (x, y), 1 to (x, z), otherwise to (y, z)
            if (sliceDirection == 0) {
                ctrX = currentPoint.getX();
                ctrY = currentPoint.getY();
                ctrZ = sliceNum;
            } else if (sliceDirection == 1) {
                ctrX = currentPoint.getX();
                ctrY = sliceNum;
                ctrZ = currentPoint.getY();
            } else {
                ctrX = sliceNum;
                ctrY = currentPoint.getX();
                ctrZ = currentPoint.getY();
            }

            if (millimeter) {
                // The in-plane coordinates come from makeInterpolatedPointsMM and are used as they
                // are; only the slice coordinate is scaled. For example, with direction 0, slice
                // 10 and zSize 2.5, ctrZ becomes 25.
                if (sliceDirection == 0) {
                    ctrZ *= zSize;
                } else if (sliceDirection == 1) {
                    ctrY *= ySize;
                } else {
                    ctrX *= xSize;
                }
                values[index++] = volData.getValueMM(ctrX, ctrY, ctrZ);
            } else {
                // Voxel coordinates are truncated by the int casts, so 3.7 reads voxel 3.
                values[index++] = volData.getValue((int) ctrX, (int) ctrY, (int) ctrZ);

            }
        }
        return values;
    }
}
