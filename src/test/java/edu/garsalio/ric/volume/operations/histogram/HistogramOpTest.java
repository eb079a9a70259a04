package edu.garsalio.ric.volume.operations.histogram;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import edu.garsalio.ric.cli.Manager;
import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.volume.Histogram;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The histogram of a whole volume as Analysis > Histogram counts it, with automatic (integer) bins. */
class HistogramOpTest {

	@Test
	void integerBinsCountEveryValueUpToTheMaximum(@TempDir Path dir) throws Exception {
		// 4 x 3 x 2 voxels of 16-bit integers valued by column, 0 to 3: six voxels of each value.
		ByteBuffer buf = TinyImages.niftiHeader(new int[] { 3, 4, 3, 2, 1, 1, 1, 1 }, 1, 1, 1, 1);
		for (int ctr = 0; ctr < 24; ctr++) {
			buf.putShort(352 + 2 * ctr, (short) (ctr % 4));
		}
		File file = dir.resolve("columns.nii").toFile();
		Files.write(file.toPath(), buf.array());

		Manager manager = new Manager();
		manager.addNewVolume(file.toURI());
		Histogram histogram = manager.runHistogram(128, 0, 3, false, true);

		// One bin per value, the last one holding the maximum.
		assertArrayEquals(new int[] { 6, 6, 6, 6 }, histogram.getBinCounts());
		assertArrayEquals(new double[] { -0.5, 0.5, 1.5, 2.5 }, histogram.getBinRangeMinimums(), 1e-9);
	}
}
