/*
 * Writes the tiny NIfTI image and converts it with -out back.hdr. It then reads the Analyze pair
 * back from the input's directory, with the helper finding back.img from the header name.
 */
package edu.garsalio.ric.cli.convert2avw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.cli.TinyImages;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** convert2avw writes a hand-written NIfTI-1 image as an Analyze header and image pair. */
class Convert2AVWTest {

	@Test
	void convertsNiftiToAnalyze(@TempDir Path dir) throws Exception {
		File nii = TinyImages.writeNifti(dir, "brain.nii", 0);

		TinyImages.run(() -> Convert2AVW.main(new String[] { "-out", "back.hdr", nii.toString() }));

		TinyImages.Image avw = TinyImages.readAnalyze(dir.resolve("back.hdr").toFile());
		assertEquals(TinyImages.COLS, avw.dim()[1]);
		assertEquals(TinyImages.ROWS, avw.dim()[2]);
		assertEquals(TinyImages.SLICES, avw.dim()[3]);
		// Datatype 4 is signed 16-bit, as in the input, so each voxel must come back as its
		// valueAt within 1e-6.
		assertEquals(4, avw.datatype());
		for (int ctr = 0; ctr < TinyImages.VOXELS; ctr++)
			assertEquals(TinyImages.valueAt(ctr), avw.values()[ctr], 1e-6, "voxel " + ctr);
	}
}
