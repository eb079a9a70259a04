package edu.garsalio.ric.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.mango.MangoContext;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.volume.ImageVolume;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Proxy hands the remaining arguments and the command-line context to a class's doOperation. */
class ProxyTest {

	/** A console plugin that opens the image it is given. */
	public static class Target {
		static String seen;

		public Object doOperation(MangoContext context, String... args) throws Exception {
			VolumeManager manager = context.makeNewVolumeManager(args[0]);
			ImageVolume volume = manager.getBaseVolume();
			seen = volume.getXDim() + "x" + volume.getYDim() + "x" + volume.getZDim() + " " + args[1];
			return null;
		}
	}

	@Test
	void callsDoOperation(@TempDir Path dir) throws Exception {
		File nii = TinyImages.writeNifti(dir, "brain.nii", 0);

		TinyImages.run(() -> Proxy.main(new String[] { Target.class.getName(), nii.toString(), "extra" }));

		assertEquals("4x3x2 extra", Target.seen);
	}

	/**
	 * A plugin with only the script form runs on the image named first, here JBET making a mask
	 * ("4", fraction 0.5): of the tiny image's values -50 to 73 only the upper slice, 12 voxels,
	 * lies above the middle. Needs the native library that the build makes from stubs/native.
	 */
	@Test
	void runsScriptablePlugin(@TempDir Path dir) throws Exception {
		File nii = TinyImages.writeNifti(dir, "brain.nii", 0);

		TinyImages.run(() -> Proxy.main(new String[] { "edu.garsalio.ric.jbet.JBET", nii.toString(), "4", "0.5" }));

		List<VolumeManager> managers = Context.getContext().getAllVolumeManagers();
		ImageVolume volume = managers.get(managers.size() - 1).getBaseVolume();
		double sum = 0;
		for (int ctr = 0; ctr < TinyImages.VOXELS; ctr++)
			sum += volume.getVoxelValueAtIndex(ctr % 4, ctr / 4 % 3, ctr / 12);
		assertEquals(12, sum, 1e-6);
	}
}
