/*
 * Writes the tiny NIfTI image and a 4 x 4 text matrix whose only translation is 1.5 in x, the
 * column width the header gives. It then runs applytransform on both and checks its gzipped
 * output, named from the input with a _trans suffix, against the input shifted by one column.
 */
package edu.garsalio.ric.cli.applytransform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.cli.TinyImages;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** applytransform moves the image one column (1.5 mm) along x. */
class ApplyTransformTest {

	@Test
	void shiftsOneColumn(@TempDir Path dir) throws Exception {
		File nii = TinyImages.writeNifti(dir, "brain.nii", 0);
		File matrix = dir.resolve("shift.mat").toFile();
		Files.writeString(matrix.toPath(), "1 0 0 1.5\n0 1 0 0\n0 0 1 0\n0 0 0 1\n");

		TinyImages.run(() -> ApplyTransform.main(new String[] { matrix.toString(), nii.toString() }));

		TinyImages.Image moved = TinyImages.readNifti(dir.resolve("brain_trans.nii.gz").toFile());
		assertEquals(TinyImages.VOXELS, moved.values().length);
		for (int ctr = 0; ctr < TinyImages.VOXELS; ctr++) {
			int col = ctr % TinyImages.COLS;
			// Column 0 has nothing shifted into it, so it must read 0. Every other voxel ctr holds
			// the input's voxel ctr - 1. For example, voxel 5 (column 1, row 1) gets valueAt(4) =
			// -40.
			double expected = col == 0 ? 0 : TinyImages.valueAt(ctr - 1);
			assertEquals(expected, moved.values()[ctr], 1e-6, "voxel " + ctr);
		}
	}
}
