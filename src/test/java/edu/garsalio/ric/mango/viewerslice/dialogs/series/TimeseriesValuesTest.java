package edu.garsalio.ric.mango.viewerslice.dialogs.series;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.cli.Context;
import edu.garsalio.ric.cli.Manager;
import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.Coordinate;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The series graph of a point on a 4-D image: runSeriesROI, which the Series window records for its
 * current ROI, gives one statistic per timepoint, each the point's voxel value at that timepoint.
 */
class TimeseriesValuesTest {
	private static final int N = 4, T = 6;

	/** Stored value of voxel (x, y, z) at timepoint t. */
	private static int value(int x, int y, int z, int t) {
		return (x + N * y + N * N * z) * 10 + t * t;
	}

	@Test
	void graphShowsVoxelValues(@TempDir Path dir) throws Exception {
		ByteBuffer buf = TinyImages.niftiHeader(new int[] { 4, N, N, N, T, 1, 1, 1 }, 1, 1, 1, 1, 1, 1, 1, 1);
		buf.position(352);
		for (int t = 0; t < T; t++)
			for (int z = 0; z < N; z++)
				for (int y = 0; y < N; y++)
					for (int x = 0; x < N; x++)
						buf.putShort((short) value(x, y, z, t));
		File file = dir.resolve("series.nii").toFile();
		Files.write(file.toPath(), buf.array());

		Context.clearContext();
		Manager manager = (Manager) Context.getContext().makeNewVolumeManager(file.toString());
		// a point at index (1, 1, 2): the file's voxel (1, 2, 1), rows and slices counted the other way
		manager.getRoiData().addPoint(new Coordinate(1, 1, 2), 1);
		ROI roi = manager.getRoiData().getAllROIs().get(0);

		List<Analysis> series = manager.runSeriesROI(roi);
		assertEquals(T, series.size());
		for (int t = 0; t < T; t++)
			assertEquals(value(1, 2, 1, t), series.get(t).getMean(), 1e-6, "timepoint " + t);
		Context.clearContext();
	}
}
