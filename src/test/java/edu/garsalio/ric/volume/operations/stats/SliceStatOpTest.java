/*
 * Loads the tiny test image into a freshly cleared context, asks for the statistics of every slice
 * along direction 1, and checks the list's length and each entry's direction, index and voxel
 * count.
 */
package edu.garsalio.ric.volume.operations.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.cli.Context;
import edu.garsalio.ric.cli.Manager;
import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.volume.Analysis;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Analysis > Statistics > All Slices: each coronal slice's row names that slice and direction,
 * whatever slice the viewer shows.
 */
class SliceStatOpTest {

	@Test
	void allSlicesNameTheirSlice(@TempDir Path dir) throws Exception {
		Context.clearContext();
		Manager manager = (Manager) Context.getContext()
				.makeNewVolumeManager(TinyImages.writeNifti(dir, "a.nii", 0).toString());

		List<Analysis> stats = manager.runAllSliceStats(1);
		assertEquals(TinyImages.ROWS, stats.size());
		for (int ctr = 0; ctr < TinyImages.ROWS; ctr++) {
			AnalysisImpl stat = (AnalysisImpl) stats.get(ctr);
			assertEquals(1, stat.getSliceDirection());
			assertEquals(ctr, stat.getSliceNum());
			// A slice across the rows spans every column of every slice, so it holds COLS times
			// SLICES voxels.
			assertEquals(TinyImages.COLS * TinyImages.SLICES, stat.getCount());
		}
		// Cleared again so the next test starts without this manager.
		Context.clearContext();
	}
}
