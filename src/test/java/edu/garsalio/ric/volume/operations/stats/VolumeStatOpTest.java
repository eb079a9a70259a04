package edu.garsalio.ric.volume.operations.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.cli.Context;
import edu.garsalio.ric.cli.Manager;
import edu.garsalio.ric.cli.TinyImages;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Analysis > Statistics > Volume on an image of a single slice: the minimum is the least voxel,
 * though the octants below the slice hold no voxels.
 */
class VolumeStatOpTest {

	@Test
	void singleSliceKeepsItsMinimum(@TempDir Path dir) throws Exception {
		ByteBuffer buf = TinyImages.niftiHeader(new int[] { 3, 4, 3, 1, 1, 1, 1, 1 }, 1, 1, 1, 1);
		for (int ctr = 0; ctr < 12; ctr++) {
			buf.putShort(352 + 2 * ctr, (short) (ctr + 10));
		}
		File file = dir.resolve("slice.nii").toFile();
		Files.write(file.toPath(), buf.array());

		Context.clearContext();
		Manager manager = (Manager) Context.getContext().makeNewVolumeManager(file.toString());
		AnalysisImpl stat = (AnalysisImpl) manager.runVolumeStats();
		assertEquals(12, stat.getCount());
		assertEquals(10, stat.getMinValue(), 1e-6);
		assertEquals(21, stat.getMaxValue(), 1e-6);
		Context.clearContext();
	}
}
