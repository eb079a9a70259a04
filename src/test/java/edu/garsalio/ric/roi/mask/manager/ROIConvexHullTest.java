package edu.garsalio.ric.roi.mask.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.garsalio.ric.cli.Context;
import edu.garsalio.ric.cli.Manager;
import edu.garsalio.ric.cli.TinyImages;

import java.awt.Rectangle;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ROI > Convex Hull ROI over the whole volume, in its script form: an ROI drawn in one coronal slice
 * while the axial slice is shown is filled out to its hull within that coronal slice.
 */
class ROIConvexHullTest {
	private static final int N = 6;

	@Test
	void fillsHullOfCoronalSlice(@TempDir Path dir) throws Exception {
		Path nii = dir.resolve("a.nii");
		Files.write(nii, TinyImages.niftiHeader(new int[] { 3, N, N, N, 1 }, 1, 1, 1, 1).array());
		Context.clearContext();
		Manager manager = (Manager) Context.getContext().makeNewVolumeManager(nii.toString());
		manager.getRoiData();
		ROIManager rois = manager.getROIManager();
		rois.initCurrentROI();
		// three corners of a right triangle with sides of 4 voxels in coronal slice 2 (x and z)
		for (Rectangle corner : new Rectangle[] { new Rectangle(0, 0, 1, 1), new Rectangle(4, 0, 1, 1),
				new Rectangle(0, 4, 1, 1) })
			rois.setShape(2, 1, corner, true, false, 0, 0);

		manager.runConvexHullROI(1, 0);

		int count = 0;
		for (int z = 0; z < N; z++)
			for (int y = 0; y < N; y++)
				for (int x = 0; x < N; x++)
					if (rois.isInside(x, y, z, 0)) {
						assertEquals(2, y, x + "," + y + "," + z);
						assertTrue(x + z <= 4, x + "," + y + "," + z);
						count++;
					}
		assertEquals(15, count);
		Context.clearContext();
	}
}
