/*
 * Holds one shape's points and colour, with a flag for whether the shape is on the surface, and
 * estimates how many bytes the shape takes.
 */
package edu.garsalio.ric.visualization;

import javax.vecmath.Point3d;

public class ShapeData {
    private Point3d[] points;
    private float[] colorArray;
    private boolean isOnSurface;

    public ShapeData(Point3d[] points, float[] color) {
        this.points = points;
        colorArray = color;
    }

    public Point3d[] getPoints() {
        return points;
    }

    public float[] getColor() {
        return colorArray;
    }

    /**
     * Adds 12 bytes per point, 12 if a colour is present and 76 fixed, so 10 points with a colour
     * give 120 + 12 + 76 = 208.
     */
    protected int getNumBytes() {
        int totalBytes = 0;

        if (points != null) {
            totalBytes += points.length * 3 * 4;
        }

        if (colorArray != null) {
            totalBytes += 3 * 4;
        }

        /* fixed per-shape overhead */
        totalBytes += 8;

        totalBytes += 4;

        totalBytes += 64;

        return totalBytes;
    }

    public void setOnSurface(boolean onSurface) {
        isOnSurface = onSurface;
    }

    public boolean isOnSurface() {
        return isOnSurface;
    }
}
