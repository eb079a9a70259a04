package edu.garsalio.ric.cli.newmat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.cli.TinyImages;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** resizer widens 4 columns to 6, one empty column on each side. */
class NewmatTest {

	@Test
	void padsColumns(@TempDir Path dir) throws Exception {
		File nii = TinyImages.writeNifti(dir, "brain.nii", 0);

		TinyImages.run(() -> Newmat.main(new String[] { nii.toString(), "6", "3", "2", "wide.nii.gz" }));

		TinyImages.Image wide = TinyImages.readNifti(dir.resolve("wide.nii.gz").toFile());
		assertEquals(6, wide.dim()[1]);
		assertEquals(TinyImages.ROWS, wide.dim()[2]);
		assertEquals(TinyImages.SLICES, wide.dim()[3]);
		for (int ctr = 0; ctr < wide.values().length; ctr++) {
			int col = ctr % 6;
			int row = ctr / 6;
			double expected = col == 0 || col == 5 ? 0 : TinyImages.value(col - 1, row % 3, row / 3);
			assertEquals(expected, wide.values()[ctr], 1e-6, "voxel " + ctr);
		}
	}
}
