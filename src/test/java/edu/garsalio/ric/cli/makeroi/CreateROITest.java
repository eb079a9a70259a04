/*
 * Writes the tiny NIfTI image, runs makeroi on it with a minimum of 60, reads the ROI it writes
 * beside the input and checks each voxel against the image's own value.
 */
package edu.garsalio.ric.cli.makeroi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.cli.TinyImages;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** makeroi marks every voxel at or above the threshold in a NIfTI ROI image. */
class CreateROITest {

	@Test
	void thresholdsToRoi(@TempDir Path dir) throws Exception {
		File nii = TinyImages.writeNifti(dir, "brain.nii", 0);

		CreateROI.reset();
		TinyImages.run(() -> CreateROI.main(new String[] { "-min", "60", nii.toString() }));

		TinyImages.Image roi = TinyImages.readNifti(dir.resolve("brain_roi.nii.gz").toFile());
		assertEquals(TinyImages.VOXELS, roi.values().length);
		// A voxel holding exactly 60 must come out as 1, because the threshold is inclusive.
		for (int ctr = 0; ctr < TinyImages.VOXELS; ctr++)
			assertEquals(TinyImages.valueAt(ctr) >= 60 ? 1 : 0, roi.values()[ctr], "voxel " + ctr);
	}
}
