package edu.garsalio.ric.volume;

/**
 * Holds only static helpers, so it is never instantiated.
 */
public final class SeriesDefaultLabels{

    private SeriesDefaultLabels() {
    }

    /**
     * Get the default series label for the specified series point of the volume.
     *
     * @param seriesPoint 0-based index of the series point.
     *
     * @param volume The volume.
     *
     * @return The default series label.
     */
    public static String getDefaultLabel(int seriesPoint, Volume volume) {
        if (volume.isLoadedSeriesAsSinglePoint()) {
            // Gives the 1-based position within the original series. For example, point 2 with
            // offset 10 and an original range of 50 gives "13 of 50".
            return (seriesPoint + volume.getSeriesOffset() + 1) + " of " + volume.getSeriesOffsetOriginalRange();
        } else if (volume.isLoadedSeriesAsSubset()) {
            return (seriesPoint + volume.getSeriesOffset() + 1) + " of " + volume.getSeriesOffsetOriginalRange();
        }
        else {
            // Without a subset, point 2 of 20 timepoints gives "3 of 20".
            return (seriesPoint + 1) + " of " + volume.getNumTimepoints();
        }
    }
}
