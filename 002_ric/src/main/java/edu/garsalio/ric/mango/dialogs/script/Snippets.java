/*
 * Holds ready-made Python fragments, keyed by a menu label. Each one is an array of lines written
 * in Python 2 print-statement form. They use m_VolMan_manager or m_Mango_mango without defining
 * them, so the script receiving a fragment must already define those names.
 */
package edu.garsalio.ric.mango.dialogs.script;

import java.util.Map;
import java.util.TreeMap;

public class Snippets {
    /**
     * Unlike the other fragments, the first line here carries its own trailing newline.
     */
    private static final String[] LOOP_ALL_VIEWERS = { "for m_VolMan_man in m_Mango_mango.allVolumeManagers:\n",
                                                       "    print m_VolMan_man" };

    private static final String[] LOOP_ALL_ROI_MASKS = { "for m_ROI_roi in m_VolMan_manager.roiData.usedMasks:", "    print m_ROI_roi.color" };

    /**
     * Each pass sets the manager's current series point, so after the loop it is left at the last
     * point.
     */
    private static final String[] LOOP_CURRENT_VOL_SERIES = { "for seriesPoint in range(0, m_VolMan_manager.currentVolume.seriesLength):",
                                                              "    m_VolMan_manager.currentSeriesPoint = seriesPoint",
                                                              "    print seriesPoint" };

    /**
     * The loops run z outermost and x innermost, calling getVoxelValueAtIndex once per voxel.
     */
    private static final String[] LOOP_ALL_VOXELS_VOLUME = { "m_Vol_baseVol = m_VolMan_manager.baseVolume", "xDim = m_Vol_baseVol.XDim", "yDim = m_Vol_baseVol.YDim",
                                                             "zDim = m_Vol_baseVol.ZDim", "for z in range(zDim):", "    for y in range(yDim):",
                                                             "        for x in range(xDim):", "            val = m_Vol_baseVol.getVoxelValueAtIndex(x, y, z)" };

    /**
     * A fourth loop over t wraps the volume loops. A 64×64×30 volume with 10 points makes
     * 1,228,800 calls.
     */
    private static final String[] LOOP_ALL_VOXELS_SERIES = { "m_Vol_baseVol = m_VolMan_manager.baseVolume", "xDim = m_Vol_baseVol.XDim", "yDim = m_Vol_baseVol.YDim",
                                                             "zDim = m_Vol_baseVol.ZDim", "seriesLength = m_Vol_baseVol.seriesLength", "for t in range(seriesLength):",
                                                             "    for z in range(zDim):", "        for y in range(yDim):", "            for x in range(xDim):",
                                                             "                val = m_Vol_baseVol.getVoxelValueAtIndex(x, y, z, t)" };

    /**
     * The TreeMap sorts the keys, so iteration is alphabetical: ROI masks, viewers, voxels in
     * series, voxels in volume, then current volume series. Insertion order is not kept. The map
     * is package-visible and can be changed.
     */
    static final Map<String,String[]> SNIPPETS = new TreeMap<String,String[]>();
    static {
        SNIPPETS.put("Loop over all viewers", LOOP_ALL_VIEWERS);
        SNIPPETS.put("Loop over all ROI masks", LOOP_ALL_ROI_MASKS);
        SNIPPETS.put("Loop over current volume series", LOOP_CURRENT_VOL_SERIES);
        SNIPPETS.put("Loop over all voxels in volume", LOOP_ALL_VOXELS_VOLUME);
        SNIPPETS.put("Loop over all voxels in series", LOOP_ALL_VOXELS_SERIES);
    }
}
