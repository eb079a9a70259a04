package edu.garsalio.ric.cli.roi2nii;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.cli.makeroi.CreateROI;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** roi2nii loads a Mango ROI, with its XML metadata, onto its image and writes it as NIfTI. */
class ROI2ImageTest {

	@Test
	void writesRoiAsNifti(@TempDir Path dir) throws Exception {
		File nii = TinyImages.writeNifti(dir, "brain.nii", 0);
		CreateROI.reset();
		TinyImages.run(() -> CreateROI.main(new String[] { "-min", "60", nii.toString() }));
		// renamed so that the output name, the ROI's name with .nii.gz, is free
		File roi = Files.move(dir.resolve("brain_roi.nii.gz"), dir.resolve("mask.nii")).toFile();

		TinyImages.run(() -> ROI2Image.main(new String[] { nii.toString(), roi.toString() }));

		TinyImages.Image image = TinyImages.readNifti(dir.resolve("mask.nii.gz").toFile());
		for (int ctr = 0; ctr < TinyImages.VOXELS; ctr++)
			assertEquals(TinyImages.valueAt(ctr) >= 60 ? 1 : 0, image.values()[ctr], "voxel " + ctr);
	}
}
