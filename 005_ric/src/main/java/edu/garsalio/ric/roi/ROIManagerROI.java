package edu.garsalio.ric.roi;

import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.ImageBounds;

/*
 * Class representing one of the ROIs in the ROIManager.
 * Has several methods to communicate with the ROIManager.
 */

public class ROIManagerROI implements ROI
{
    private final ROIManager roiManager;
    private final int color;
    private ImageBounds ib;
    /**
     * The color index selects both a label here and a bit in getROIBounds, so it must be in 0..7.
     */
    protected static final String[] roiColorLabels = new String[] {"Red", "Green", "Blue", "Magenta", "Cyan", "Yellow", "Orange", "Slate"};

    /**
     * Class constructor for ROIManagerROI.
     * @param aManager the ROIManager of which this class is a part.
     * @param aColor the color that this ROI represents (red, green, etc.).
     */
    public ROIManagerROI(ROIManager aManager, int aColor)
    {
        roiManager = aManager;
        color = aColor;
        ib = new ImageBounds();
    }

    /**
     * Get the name of the ROI, which is the ROI's color.
     * @return the name of the ROI.
     */
    public String getLabel()
    {
        return "Volume (" + roiColorLabels[color] + ")";
    }

    public String getLabel(boolean isVerbose)
    {
        return getLabel();
    }

    /**
     * Get the stats for the current ROI color in the first timepoint.
     * @return the stats for the current ROI color in the first timepoint.
     */
    public Analysis getStats()
    {
        return roiManager.getStats(color, ib, 0);
    }

    /**
     * Get the color of the current ROI.
     * @return the color of the current ROI.
     */
    public int getColor()
    {
        return color;
    }

    /**
     * Get the statistics for this ROI in the specified timepoint.
     * @param timepoint the timepoint.
     * @return the statistics for this ROI in the specified timepoint.
     */
    public Analysis getStats(int timepoint)
    {
        return roiManager.getStats(color, ib, timepoint);
    }

    /**
     * Get the bounds of this ROI.
     * @return the bounds of this ROI.
     */
    public ImageBounds getROIBounds()
    {
        // Each ROI color owns one bit of the mask byte. For example, color 3 gives 8, and color 7
        // gives (byte) 128, which is -128.
        return roiManager.getROIBounds((byte) (1 << color));
    }

    public ImageBounds getROIBounds(boolean is3D)
    {
        return getROIBounds();
    }

    /**
     * Set whether this ROI should be highlighted.
     */
    public void setHighlighted(boolean bool)
    {
        roiManager.setHighlighted(bool, color);
    }

    /**
     * Call to indicate the bounds have changed. This resets the bounds
     * used when computing the stats of this ROI.
     */
    public void roiBoundsHaveChanged()
    {
        // A fresh ImageBounds replaces the old one, so later getStats calls are not given the
        // previous bounds.
        ib = new ImageBounds();
    }
}
