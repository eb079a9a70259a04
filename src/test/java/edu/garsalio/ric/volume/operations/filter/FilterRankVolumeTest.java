package edu.garsalio.ric.volume.operations.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.cli.Context;
import edu.garsalio.ric.cli.Manager;
import edu.garsalio.ric.cli.TinyImages;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Image > Filter > Rank Filter with Median, size 3 and Volume: every voxel becomes the median of its
 * 3 x 3 x 3 neighbourhood, neighbours outside the image counting as the image's intercept (0 here).
 */
class FilterRankVolumeTest {

	@Test
	void medianOfNeighbourhood(@TempDir Path dir) throws Exception {
		Context.clearContext();
		Manager manager = (Manager) Context.getContext()
				.makeNewVolumeManager(TinyImages.writeNifti(dir, "a.nii", 0).toString());

		manager.runRankFilter(3, AbstractFilterRank.TYPE_MEDIAN, 4);

		for (int k = 0; k < TinyImages.SLICES; k++)
			for (int j = 0; j < TinyImages.ROWS; j++)
				for (int i = 0; i < TinyImages.COLS; i++) {
					double[] around = new double[27];
					int n = 0;
					for (int dk = -1; dk <= 1; dk++)
						for (int dj = -1; dj <= 1; dj++)
							for (int di = -1; di <= 1; di++)
								around[n++] = inside(i + di, j + dj, k + dk) ? TinyImages.value(i + di, j + dj, k + dk) : 0;
					Arrays.sort(around);
					assertEquals(around[13], manager.getBaseVolume().getVoxelValueAtIndex(i, TinyImages.ROWS - 1 - j,
							TinyImages.SLICES - 1 - k), 1e-6, "voxel " + i + "," + j + "," + k);
				}
		Context.clearContext();
	}

	/** A formula filter file of even Size (4) builds, in both filter managers, with the next odd size. */
	@Test
	void evenSizeFormulaFilters() throws Exception {
		for (String dims : new String[] { "TIME", "SLICE", "VOLUME" }) {
			assertEquals(5, FilterManager.makeFilter("t", dims, "false", "4", null, "(1)").getSize(), dims);
			assertEquals(5, edu.garsalio.ric.mango.FilterManager.makeFilter("t", dims, "false", "4", null, "(1)").getSize(), dims);
		}
	}

	private static boolean inside(int i, int j, int k) {
		return i >= 0 && i < TinyImages.COLS && j >= 0 && j < TinyImages.ROWS && k >= 0 && k < TinyImages.SLICES;
	}
}
