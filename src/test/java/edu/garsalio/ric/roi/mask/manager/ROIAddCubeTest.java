package edu.garsalio.ric.roi.mask.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.cli.Context;
import edu.garsalio.ric.cli.Manager;
import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.volume.Coordinate;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ROI > Add ROI… in its script form: a cube 6 mm wide on 2 mm voxels is three voxels along each
 * axis, over the same index range in z as in x and y.
 */
class ROIAddCubeTest {
	private static final int N = 8;

	@Test
	void oddCubeCoversThreeSlices(@TempDir Path dir) throws Exception {
		Path nii = dir.resolve("a.nii");
		Files.write(nii, TinyImages.niftiHeader(new int[] { 3, N, N, N, 1 }, 1, 2, 2, 2).array());
		Context.clearContext();
		Manager manager = (Manager) Context.getContext().makeNewVolumeManager(nii.toString());
		manager.runAddROI(new Coordinate(3, 3, 3), 6, false);

		ROIManager rois = manager.getROIManager();
		TreeSet<Integer> xs = new TreeSet<>(), ys = new TreeSet<>(), zs = new TreeSet<>();
		int count = 0;
		for (int z = 0; z < N; z++)
			for (int y = 0; y < N; y++)
				for (int x = 0; x < N; x++)
					if (rois.isInside(x, y, z, 0)) {
						count++;
						xs.add(x);
						ys.add(y);
						zs.add(z);
					}
		assertEquals(27, count);
		assertEquals(xs, ys);
		assertEquals(xs, zs);
		Context.clearContext();
	}
}
