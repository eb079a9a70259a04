/*
 * Draws two rectangles into the current ROI and collects the image values of the voxels the ROI
 * manager reports as inside. It then works out the count, sum, mean, sample standard deviation,
 * minimum and maximum of those values and compares them with what runVolumeStatsROI returns.
 */
package edu.garsalio.ric.volume.operations.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.cli.Context;
import edu.garsalio.ric.cli.Manager;
import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.volume.Analysis;

import java.awt.Rectangle;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Analysis > ROI Statistics > Volume: the count, mean, standard deviation, minimum and maximum of the
 * selected ROI, checked against the same figures worked out here from the image's voxels.
 */
class VolumeStatROIOpTest {

	@Test
	void statisticsOfTheRoi(@TempDir Path dir) throws Exception {
		Context.clearContext();
		Manager manager = (Manager) Context.getContext()
				.makeNewVolumeManager(TinyImages.writeNifti(dir, "a.nii", 0).toString());
		manager.getRoiData();
		ROIManager rois = manager.getROIManager();
		rois.initCurrentROI();
		// The rectangles cover 3 x 2 = 6 and 2 x 2 = 4 voxels, the 10 asserted below.
		rois.setShape(0, 0, new Rectangle(1, 0, 3, 2), true, false, 0, 0);
		rois.setShape(1, 0, new Rectangle(0, 1, 2, 2), true, false, 0, 0);

		// the viewer counts rows and slices the other way from the file
		List<Integer> values = new ArrayList<>();
		// The loops walk the viewer's indices, and each value is read from the file's indices with
		// the row and slice flipped.
		for (int z = 0; z < TinyImages.SLICES; z++)
			for (int y = 0; y < TinyImages.ROWS; y++)
				for (int x = 0; x < TinyImages.COLS; x++)
					if (rois.isInside(x, y, z, 0))
						values.add(TinyImages.value(x, TinyImages.ROWS - 1 - y, TinyImages.SLICES - 1 - z));
		assertEquals(10, values.size());
		double sum = 0, squares = 0;
		for (int value : values) {
			sum += value;
		}
		double mean = sum / values.size();
		for (int value : values) {
			squares += (value - mean) * (value - mean);
		}

		List<Analysis> stats = manager.runVolumeStatsROI(1L, false, false, false);
		assertEquals(1, stats.size());
		AnalysisImpl stat = (AnalysisImpl) stats.get(0);
		assertEquals(values.size(), stat.getCount());
		assertEquals(sum, stat.getSum(), 1e-6);
		assertEquals(mean, stat.getMean(), 1e-6);
		// Divides by n - 1, the sample standard deviation: with 10 voxels, the sum of squares over
		// 9.
		assertEquals(Math.sqrt(squares / (values.size() - 1)), stat.getStandardDev(), 1e-6);
		assertEquals(values.stream().mapToInt(Integer::intValue).min().getAsInt(), stat.getMinValue(), 1e-6);
		assertEquals(values.stream().mapToInt(Integer::intValue).max().getAsInt(), stat.getMaxValue(), 1e-6);
		Context.clearContext();
	}
}
