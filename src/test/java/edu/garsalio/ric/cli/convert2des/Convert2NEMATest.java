/*
 * Runs convert2des on hand-written NIfTI images and inspects the .des text header and the raw .ima
 * data written beside the input. The first test checks the header's size keys, and that the .ima
 * holds exactly the 24 little-endian 16-bit voxels in file order. The second checks the DATA line
 * each slice gets in a two-volume series.
 */
package edu.garsalio.ric.cli.convert2des;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.garsalio.ric.cli.TinyImages;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** convert2des writes a .des text header and the voxels in the .ima file beside it. */
class Convert2NEMATest {

	@Test
	void convertsNiftiToDes(@TempDir Path dir) throws Exception {
		File nii = TinyImages.writeNifti(dir, "brain.nii", 0);

		TinyImages.run(() -> Convert2NEMA.main(new String[] { nii.toString() }));

		List<String> des = Files.readAllLines(dir.resolve("brain.des"));
		assertTrue(des.containsAll(List.of("ROWS=3", "COLUMNS=4", "TOTAL_SCANS=2")), des.toString());
		ByteBuffer ima = ByteBuffer.wrap(Files.readAllBytes(dir.resolve("brain.ima")));
		ima.order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(TinyImages.VOXELS * 2, ima.capacity());
		for (int ctr = 0; ctr < TinyImages.VOXELS; ctr++)
			assertEquals(TinyImages.valueAt(ctr), ima.getShort(2 * ctr), "voxel " + ctr);
	}

	@Test
	void pointsEachVolumeAtItsOwnSlices(@TempDir Path dir) throws Exception {
		// A 4-D header of two 4 x 3 x 2 volumes with a time step of 1. Each voxel is set to its
		// own index, 0 to 47, so the slices differ.
		ByteBuffer buf = TinyImages.niftiHeader(new int[] { 4, TinyImages.COLS, TinyImages.ROWS, TinyImages.SLICES, 2 },
				1, 1.5f, 2, 3.25f, 1);
		for (int ctr = 0; ctr < TinyImages.VOXELS * 2; ctr++)
			buf.putShort(352 + 2 * ctr, (short) ctr);
		File nii = dir.resolve("series.nii").toFile();
		Files.write(nii.toPath(), buf.array());

		TinyImages.run(() -> Convert2NEMA.main(new String[] { nii.toString() }));

		List<String> data = Files.readAllLines(dir.resolve("series.des")).stream()
				.filter(line -> line.startsWith("DATA=")).collect(Collectors.toList());
		// A slice is 12 voxels of 2 bytes, 24 bytes. The four slices of both volumes therefore sit
		// at offsets 0, 24, 48 and 72 of one shared .ima, and the second volume must not restart
		// at 0.
		assertEquals(List.of("DATA=\"series.ima\",0", "DATA=\"series.ima\",24", "DATA=\"series.ima\",48",
				"DATA=\"series.ima\",72"), data);
	}
}
