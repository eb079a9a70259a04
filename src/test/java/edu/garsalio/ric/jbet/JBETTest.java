package edu.garsalio.ric.jbet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.cli.Context;
import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.JVMUtilities;
import edu.garsalio.ric.volume.ImageVolume;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JBET's script form ("4" = brain mask, fractional intensity 0.5) on a bright ball inside a dimmer
 * shell, with a small bright spot apart from it: the mask is the ball alone, holding 1 also when the
 * image is stored with a scale slope. Needs the native library that the build makes from
 * stubs/native/jbet.c.
 */
class JBETTest {
	private static final int N = 13;

	private static int value(int x, int y, int z) {
		int r2 = (x - 6) * (x - 6) + (y - 6) * (y - 6) + (z - 6) * (z - 6);
		return r2 <= 9 ? 100 : (r2 >= 20 && r2 <= 30) ? 30 : (y == 0 && z == 0 && x < 2) ? 100 : 0;
	}

	@Test
	void masksTheBall(@TempDir Path dir) throws Exception {
		masksTheBall(dir, 1);
	}

	@Test
	void masksTheScaledBall(@TempDir Path dir) throws Exception {
		masksTheBall(dir, 2);
	}

	private static void masksTheBall(Path dir, float slope) throws Exception {
		ByteBuffer buf = TinyImages.niftiHeader(new int[] { 3, N, N, N, 1 }, 1, 1, 1, 1).putFloat(112, slope);
		for (int ctr = 0; ctr < N * N * N; ctr++)
			buf.putShort(352 + 2 * ctr, (short) value(ctr % N, ctr / N % N, ctr / (N * N)));
		Path nii = dir.resolve("head.nii");
		Files.write(nii, buf.array());

		// as the program does at its start: the folder the library is copied into, on the library path
		FileUtilities.mkdirs(Platform.getLibDir());
		JVMUtilities.addLibraryDir(Platform.getLibDir().toString());
		Context ctx = Context.getContext();
		VolumeManager manager = ctx.makeNewVolumeManager(nii.toString());
		new JBET().doOperation(ctx, manager, true, "4", "0.5");

		ImageVolume volume = manager.getBaseVolume();
		for (int z = 0; z < N; z++)
			for (int y = 0; y < N; y++)
				for (int x = 0; x < N; x++) {
					int r2 = (x - 6) * (x - 6) + (y - 6) * (y - 6) + (z - 6) * (z - 6);
					assertEquals(r2 <= 9 ? 1 : 0, volume.getVoxelValueAtIndex(x, y, z), 1e-6, x + "," + y + "," + z);
				}
	}
}
