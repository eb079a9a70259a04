/*
 * Fills an 8 x 6 x 4 NIfTI with a known integer pattern and builds a projection through
 * ProjectionBuilder. A callback keeps the result, and the test recomputes the first frame's maxima
 * by hand. The params fields hold the numbers that match the dialog's defaults.
 */
package edu.garsalio.ric.mango.viewerprojection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import edu.garsalio.ric.cli.Manager;
import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.mango.viewerprojection.operations.building.BuildProjectionParameters;
import edu.garsalio.ric.mango.viewerprojection.operations.building.ProjectionBuilder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Build Projection with the dialog's defaults (maximum, sagittal, 1 mm, about Z, default detail): the
 * first frame is the maximum along x of every row and column, as computed here from the voxels.
 */
class ProjectionBuildTest {

	private static final int NX = 8, NY = 6, NZ = 4;

	private static int voxel(int x, int y, int z) {
		// The modulus gives 0 to 16, so values run from 10 to 90 in steps of 5; for example
		// voxel(1, 2, 3) = 10 + ((7 + 6 + 33) % 17) * 5 = 10 + 12 * 5 = 70.
		return 10 + ((x * 7 + y * 3 + z * 11) % 17) * 5;
	}

	@Test
	void firstFrameIsMaximumAlongX(@TempDir Path dir) throws Exception {
		ByteBuffer buf = TinyImages.niftiHeader(new int[] { 3, NX, NY, NZ, 1, 1, 1, 1 }, 1, 1, 1, 1);
		int index = 352;
		for (int z = 0; z < NZ; z++) {
			for (int y = 0; y < NY; y++) {
				for (int x = 0; x < NX; x++, index += 2) {
					buf.putShort(index, (short) voxel(x, y, z));
				}
			}
		}
		File image = dir.resolve("ramp.nii").toFile();
		Files.write(image.toPath(), buf.array());

		Manager manager = new Manager();
		manager.addNewVolume(image.toURI());
		BuildProjectionParameters params = new BuildProjectionParameters();
		params.rankType = 0;
		params.planeOfProjection = 2;
		params.resX = params.resY = params.resZ = 1;
		params.axisOfRotation = 2;
		params.smoothness = 2;
		ProjectionData[] built = new ProjectionData[1];
		// No parent is given; the callback stores the finished ProjectionData in the one-element
		// array so that it can be checked after the call.
		new ProjectionBuilder(manager, params).project(null, (pd, bpp) -> built[0] = pd, true);

		assertNotNull(built[0]);
		// These settings are expected to give 36 frames.
		assertEquals(36, built[0].getData().size());
		float[] frame = built[0].getData().get(0);
		int max = 0;
		// rows run from superior down, columns from anterior back (the viewer's XYZ+-- order)
		for (int row = 0; row < NZ; row++) {
			for (int col = 0; col < NY; col++) {
				int expected = 0;
				for (int x = 0; x < NX; x++) {
					expected = Math.max(expected, voxel(x, NY - 1 - col, NZ - 1 - row));
				}
				// The frame is stored row by row, NY values a row.
				assertEquals(expected, frame[row * NY + col], 1e-3, "row " + row + " column " + col);
				max = Math.max(max, expected);
			}
		}
		// The projection's reported maximum must equal the largest value in this frame.
		assertEquals(max, built[0].getMax(), 1e-3);
	}
}
