/*
 * Writes the tiny NIfTI image and checks that imageinfo's output, caught by TinyImages.run,
 * includes the file name, the 4 x 3 x 2 size, the 1.5, 2 and 3.25 voxel sizes, and the description
 * of datatype 4.
 */
package edu.garsalio.ric.cli.imageinfo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.garsalio.ric.cli.TinyImages;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** imageinfo prints the summary of a hand-written NIfTI-1 header. */
class ImageInfoTest {

	@Test
	void printsSummary(@TempDir Path dir) throws Exception {
		File nii = TinyImages.writeNifti(dir, "brain.nii", 0);

		String printed = TinyImages.run(() -> ImageInfo.main(new String[] { nii.toString() }));

		assertTrue(printed.contains("-----NIFTI: brain.nii-----"), printed);
		assertTrue(printed.contains("Image Dimensions (X, Y, Z): 4 x 3 x 2"), printed);
		// The expected text writes the row size as 2, not 2.0.
		assertTrue(printed.contains("Voxel Dimensions (X, Y, Z): 1.5 x 2 x 3.25"), printed);
		assertTrue(printed.contains("Byte Type: 2-Byte Signed Integer"), printed);
	}
}
