package edu.garsalio.ric.cli.groupvolumes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.cli.TinyImages;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** vols2series puts two volumes one after the other into one gzipped NIfTI series. */
class GroupVolumesTest {

	@Test
	void groupsTwoVolumes(@TempDir Path dir) throws Exception {
		File first = TinyImages.writeNifti(dir, "first.nii", 0);
		File second = TinyImages.writeNifti(dir, "second.nii", 1000);

		TinyImages.run(() -> GroupVolumes.main(new String[] { "-s", "2.5", "-out", "series.nii.gz",
				first.toString(), second.toString() }));

		TinyImages.Image series = TinyImages.readNifti(dir.resolve("series.nii.gz").toFile());
		assertEquals(4, series.dim()[0]);
		assertEquals(2, series.dim()[4]);
		assertEquals(2.5f, series.pixdim()[4]);
		// the values are fitted to 16 bits with a slope, so they come back within its step
		for (int ctr = 0; ctr < 2 * TinyImages.VOXELS; ctr++)
			assertEquals(TinyImages.valueAt(ctr % TinyImages.VOXELS) + (ctr < TinyImages.VOXELS ? 0 : 1000),
					series.values()[ctr], 0.02, "voxel " + ctr);
	}
}
