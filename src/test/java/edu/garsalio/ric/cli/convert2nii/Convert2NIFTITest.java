package edu.garsalio.ric.cli.convert2nii;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.cli.TinyImages;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** convert2nii turns a hand-written Analyze pair into a gzipped NIfTI-1 file. */
class Convert2NIFTITest {

	@Test
	void convertsAnalyzeToNifti(@TempDir Path dir) throws Exception {
		File hdr = TinyImages.writeAnalyze(dir, "brain");

		TinyImages.run(() -> Convert2NIFTI.main(new String[] { hdr.toString() }));

		TinyImages.Image nii = TinyImages.readNifti(dir.resolve("brain.nii.gz").toFile());
		assertEquals(TinyImages.COLS, nii.dim()[1]);
		assertEquals(TinyImages.ROWS, nii.dim()[2]);
		assertEquals(TinyImages.SLICES, nii.dim()[3]);
		assertEquals(4, nii.datatype());
		assertEquals(3.25f, nii.pixdim()[3]);
		for (int ctr = 0; ctr < TinyImages.VOXELS; ctr++)
			assertEquals(TinyImages.valueAt(ctr), nii.values()[ctr], 1e-6, "voxel " + ctr);
	}
}
