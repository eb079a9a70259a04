package edu.garsalio.ric.mango.viewerslice.dialogs.cluster.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.cli.Context;
import edu.garsalio.ric.cli.Manager;
import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.volume.Cluster;

import java.awt.Rectangle;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Analysis > Find ROI Components: an ROI colour made of a 4-voxel and a 2-voxel part is found as two
 * components; splitting with a 3-voxel size filter moves the large one into a colour of its own and
 * rejects the small one.
 */
class ClusterOperationsTest {

	@Test
	void findAndRejectComponents(@TempDir Path dir) throws Exception {
		Context.clearContext();
		Manager manager = (Manager) Context.getContext()
				.makeNewVolumeManager(TinyImages.writeNifti(dir, "a.nii", 0).toString());
		manager.getRoiData();
		ROIManager rois = manager.getROIManager();
		rois.initCurrentROI();
		rois.setShape(0, 0, new Rectangle(0, 0, 2, 2), true, false, 0, 0);
		rois.setShape(0, 0, new Rectangle(3, 0, 1, 2), true, false, 0, 0);

		List<Cluster> clusters = manager.runComponentAnalysisROI(0);
		List<Double> sums = new ArrayList<>();
		for (Cluster cluster : clusters) {
			sums.add(cluster.getAnalysis().getSum());
		}
		// the voxels of each part, on the file's slice 1 and rows 2 and 1
		double large = TinyImages.value(0, 2, 1) + TinyImages.value(1, 2, 1) + TinyImages.value(0, 1, 1)
				+ TinyImages.value(1, 1, 1);
		double small = TinyImages.value(3, 2, 1) + TinyImages.value(3, 1, 1);
		assertEquals(List.of(large, small), sums);

		manager.runComponentSplitROI(0, 3);
		assertEquals(0, count(rois, 0));
		assertEquals(4, count(rois, 1));
		assertEquals(0, count(rois, 2));
		Context.clearContext();
	}

	private static int count(ROIManager rois, int color) {
		int count = 0;
		for (int z = 0; z < TinyImages.SLICES; z++)
			for (int y = 0; y < TinyImages.ROWS; y++)
				for (int x = 0; x < TinyImages.COLS; x++)
					if (rois.isInside(x, y, z, color))
						count++;
		return count;
	}
}
