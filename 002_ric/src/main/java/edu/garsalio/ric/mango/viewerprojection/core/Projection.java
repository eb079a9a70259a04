/*
 * Holds the mutable display options of a projection: a color table name, a min and max value
 * range, and whether it animates. The copy constructor and setOptions copy all four fields one by
 * one, so the copy can be changed afterwards without touching the source object's fields.
 */
package edu.garsalio.ric.mango.viewerprojection.core;

public final class Projection {
    private String colorTable;
    private boolean animating;
    private double max;
    private double min;

    public Projection(Projection that) {
        setOptions(that);
    }

    public Projection(String colorTable, double min, double max, boolean animating) {
        this.colorTable = colorTable;
        this.min = min;
        this.max = max;
        this.animating = animating;
    }

    public String getColorTable() {
        return colorTable;
    }

    public double getMax() {
        return max;
    }

    public double getMin() {
        return min;
    }

    public boolean isAnimating() {
        return animating;
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

    public void setColorTable(String colorTable) {
        this.colorTable = colorTable;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public void setMin(double min) {
        this.min = min;
    }

    /**
     * Overwrites every field from the given options, including the animating flag.
     */
    public void setOptions(Projection options) {
        this.colorTable = options.colorTable;
        this.min = options.min;
        this.max = options.max;
        this.animating = options.animating;
    }
}
