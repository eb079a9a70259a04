/*
 * Holds the settings of one calculation as fields fixed at construction, apart from a node that
 * can be set later. Two constructors build an image calculation from an expression, an area
 * selection and an optional slice, and a third builds a series calculation from a start, end, step
 * and statistic. Each constructor fills the settings that do not apply to its kind with -1, false
 * or null, and the getters return the fields unchanged.
 */
package edu.garsalio.ric.volume.operations.calculation;

import edu.garsalio.ric.mango.viewerslice.VolumeManager;

public class ImageCalcExpressionImpl implements ImageCalcExpression {
    private final String           expression;
    private final VolumeManager    originatingManager;
    /**
     * The only field that is not final, so it can be attached after construction through setNode.
     */
    private ImageOperationTreeNode node;

    private final boolean          allSeriesPoints, onlyROISlices;
    private final int              areaSelection, seriesEnd, seriesStart,
            seriesStep, seriesTypeSelection;
    private final int              type;
    private final int              sliceDirection;
    private final int              sliceNumber;

    public ImageCalcExpressionImpl(String expression,
            VolumeManager originatingManager,
            int areaSelection, boolean allSeriesPoints, boolean onlyROISlices) {
        // Passes -1 for slice direction and number, the same values the series constructor stores
        // for them.
        this(expression, originatingManager, -1, -1,
                areaSelection, allSeriesPoints, onlyROISlices);
    }

    public ImageCalcExpressionImpl(String expression,
            VolumeManager originatingManager,
            int sliceDirection, int sliceNumber, int areaSelection,
            boolean allSeriesPoints, boolean onlyROISlices) {

        this.expression = expression;
        this.originatingManager = originatingManager;
        this.areaSelection = areaSelection;
        this.allSeriesPoints = allSeriesPoints;
        this.onlyROISlices = onlyROISlices;
        // The type is fixed by the constructor used, so getType tells which group of getters
        // carries data.
        this.type = ImageCalcExpression.OP_TYPE_IMAGE_CAL;
        this.sliceDirection = sliceDirection;
        this.sliceNumber = sliceNumber;
        this.seriesStart = -1;
        this.seriesEnd = -1;
        this.seriesTypeSelection = -1;
        this.seriesStep = -1;
    }

    public ImageCalcExpressionImpl(VolumeManager originatingManager,
            int seriesStart, int seriesEnd, int seriesStep,
            int seriesTypeSelection) {
        this.originatingManager = originatingManager;
        this.seriesTypeSelection = seriesTypeSelection;
        // Stored without checks; when it runs, CalcSeriesOp clamps start to 0, end to the source's
        // last timepoint, and step to its timepoint count.
        this.seriesStart = seriesStart;
        this.seriesEnd = seriesEnd;
        this.seriesStep = seriesStep;
        this.type = ImageCalcExpression.OP_TYPE_SERIES_CAL;
        this.onlyROISlices = false;
        this.allSeriesPoints = false;
        this.areaSelection = -1;
        // With no expression, getExpression returns null for series calculations.
        this.expression = null;
        this.sliceDirection = -1;
        this.sliceNumber = -1;

    }

    public int getAreaSelection() {
        return areaSelection;
    }

    public String getExpression() {
        return expression;
    }

    public VolumeManager getOriginatingManager() {
        return originatingManager;
    }

    public int getSeriesEnd() {
        return seriesEnd;
    }

    public int getSeriesStart() {
        return seriesStart;
    }

    public int getSeriesStep() {
        return seriesStep;
    }

    public int getSeriesType() {
        return seriesTypeSelection;
    }

    public int getType() {
        return type;
    }

    public boolean isAllSeriesPoints() {
        return allSeriesPoints;
    }

    public boolean isOnlyROISlices() {
        return onlyROISlices;
    }

    public int getSliceDirection() {
        return sliceDirection;
    }

    public int getSliceNumber() {
        return sliceNumber;
    }

    public ImageOperationTreeNode getNode() {
        return node;
    }

    public void setNode(ImageOperationTreeNode node) {
        this.node = node;
    }
}
