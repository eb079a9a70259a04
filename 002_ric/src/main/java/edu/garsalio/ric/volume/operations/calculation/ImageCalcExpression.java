/*
 * Declares the settings of one image calculation. Constants name the selection areas, the series
 * statistics and the two operation kinds. The getters expose either an expression with its area
 * and slice choices, or a series range with its group size and statistic.
 */
package edu.garsalio.ric.volume.operations.calculation;

import edu.garsalio.ric.mango.viewerslice.VolumeManager;

/**
 * This is an interface that represents an math expression that is to be applied
 * to images or the entire Series
 */

public interface ImageCalcExpression {
    public static final int SELECTION_TYPE_VOLUME = 0;
    public static final int SELECTION_TYPE_SLICE = 1;
    public static final int SELECTION_TYPE_ROI_INSIDE = 2;
    public static final int SELECTION_TYPE_ROI_OUTSIDE = 3;

    /**
     * Compared against getSeriesType in CalcSeriesOp to pick the statistic.
     */
    public static final int SERIES_TYPE_SUM = 0;
    public static final int SERIES_TYPE_MEAN = 1;
    public static final int SERIES_TYPE_MAX = 2;
    public static final int SERIES_TYPE_MIN = 3;
    public static final int SERIES_TYPE_STDEV = 4;

    /**
     * ImageCalcExpressionImpl sets one of these according to the constructor used.
     */
    public static final int OP_TYPE_IMAGE_CAL = 0;
    public static final int OP_TYPE_SERIES_CAL = 1;

    public int getType();

    public boolean isAllSeriesPoints();

    public boolean isOnlyROISlices();

    public int getAreaSelection();

    public String getExpression();

    public VolumeManager getOriginatingManager();

    public int getSeriesStart();

    public int getSeriesEnd();

    public int getSeriesStep();

    public int getSeriesType();

    public int getSliceDirection();

    public int getSliceNumber();

}
