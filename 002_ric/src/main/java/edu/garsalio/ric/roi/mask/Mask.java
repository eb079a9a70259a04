/*
 * Represents one region of interest as a single color index into a shared mask buffer. The index
 * is turned into a one-bit mask with 1L << color, so color 3 becomes 8. Every query is passed on
 * to the ROIManager, which owns the buffer, the labels and the current user and volume, so a Mask
 * keeps no voxel data of its own.
 */
package edu.garsalio.ric.roi.mask;

import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.ROIDefaultLabels;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.operations.OperationBuilder;
import edu.garsalio.ric.volume.operations.stats.AnalysisImpl;
import edu.garsalio.ric.volume.operations.stats.VolumeStatROIOp;

import java.util.ArrayList;
import java.util.Map;

public class Mask implements ROI {

   private final int color;
   private final ROIManager roiManager;

   public Mask(ROIManager roiManager, int color) {
      this.roiManager = roiManager;
      this.color = color;
   }

   @Override
   public int getColor() {
      return color;
   }

   @Override
   public String getLabel(boolean canUseDefault) {
      if (canUseDefault) {
         // The fallback label comes from the buffer's color count. A byte buffer with 8 colors and
         // a 64-color buffer can therefore give the same color different default names.
         return roiManager.getLabel(color, ROIDefaultLabels.getDefaultLabelBitPlaneOrder(color, roiManager.getBuffer().getMaximumColors()));
      } else {
         return roiManager.getLabel(color, "");
      }
   }

   @Override
   public ImageBounds getROIBounds(boolean useSeries) {
      // The bounds span every timepoint the manager scans for this one bit; the useSeries argument
      // is not passed on.
      return roiManager.getROIBounds(1l << color);
   }

   public void doConvexHull() {
      roiManager.runConvexHull(0, 0, true, true, 1l << color, color, false, false, false);
   }

   @Override
   public AnalysisImpl getStats() {
      // Uses the timepoint the user's current volume is showing.
      return getStats(roiManager.getUser().getCurrentVolume().getCurrentSeriesPoint());
   }

   @Override
   public AnalysisImpl getStats(int timepoint) {
      // The op is limited to this ROI's single bit, so the result map is expected to hold one
      // entry.
      VolumeStatROIOp op = new VolumeStatROIOp(roiManager.getUser(), (Volume) roiManager.getUser().getCurrentVolume(), roiManager.getBuffer(), 1l << color, roiManager);
      op.setSeriesPoint(timepoint);
      OperationBuilder<Map<Long, Analysis>> builder = new OperationBuilder<>(roiManager.getUser(), op);
      Map<Long, Analysis> results = builder.runSynchronously();
      // The map values are copied to a list so the first one can be picked; an empty map makes
      // get(0) throw IndexOutOfBoundsException.
      return (AnalysisImpl) new ArrayList<>(results.values()).get(0);
   }

   @Override
   public void setHighlighted(boolean bool) {
      roiManager.setHighlighted(bool, color);
   }

   @Override
   public String toString() {
      return getLabel(true);
   }
}
