package edu.garsalio.ric.roi.lines.display;

import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;

import java.awt.Point;
import java.awt.geom.PathIterator;
import java.util.Vector;

/**
 * An LOI that keeps a separate point list for each orientation. Changing the slice direction swaps
 * which list supplies the drawn points.
 */
public class LOIOrthogonal extends LOIShape {

    /** Points on the axial plane. */
    private final Vector<Point> axialPoints = new Vector<>();
    /** Points on the coronal plane. */
    private final Vector<Point> coronalPoints = new Vector<>();
    /** Points on the sagittal plane. */
    private final Vector<Point> sagittalPoints = new Vector<>();

    public LOIOrthogonal(final PathIterator it, final int sliceNum, final int color, final LineListener listener, final LineUser user) {
        super(it, sliceNum, color, listener, user);
    }

    /**
     * Get all points on the axial plane.
     * 
     * @return the axialPoints
     */
    public Vector<Point> getAxialPoints() {
        return axialPoints;
    }

    /**
     * Get all points on the coronal plane.
     * 
     * @return the coronalPoints
     */
    public Vector<Point> getCoronalPoints() {
        return coronalPoints;
    }

    /**
     * Get all points on the sagittal plane.
     * 
     * @return the sagittalPoints
     */
    public Vector<Point> getSagittalPoints() {
        return sagittalPoints;
    }

    /**
     * Set the slice direction.
     *
     * @param sliceDirection New slice direction (0 = axial, 1 = coronal, 2 = sagittal).
     */
    @Override
    public void setSliceDirection(final int sliceDirection) {
        super.setSliceDirection(sliceDirection);
        
        // Set the points appropriately
        final Vector<Point> points = getPoints();
        // The base point list is replaced, not merged, so it holds one plane's points at a time.
        // Any direction other than 0, 1 or 2 leaves it empty.
        points.clear();
        if (sliceDirection == 0) {
            points.addAll(axialPoints);
        } else if (sliceDirection == 1) {
            points.addAll(coronalPoints);
        } else if (sliceDirection == 2) {
            points.addAll(sagittalPoints);
        }
    }
}
