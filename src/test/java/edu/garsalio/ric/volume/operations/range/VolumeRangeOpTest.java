package edu.garsalio.ric.volume.operations.range;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import edu.garsalio.ric.cli.Manager;
import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.volume.Volume;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The range of an image as it is loaded, which tells whether the image is binary (an overlay mask). Its sections
 * beyond a single slice hold no voxels and give no range.
 */
class VolumeRangeOpTest {

	@Test
	void threeLabelsOfOneSliceAreNotBinary(@TempDir Path dir) throws Exception {
		// One 4 x 3 slice of 16-bit labels 100, 101 and 102, one per row, in the order the rows are scanned.
		ByteBuffer buf = TinyImages.niftiHeader(new int[] { 3, 4, 3, 1, 1, 1, 1, 1 }, 1, 1, 1, 1);
		for (int ctr = 0; ctr < 12; ctr++) {
			buf.putShort(352 + 2 * ctr, (short) (102 - ctr / 4));
		}
		File file = dir.resolve("labels.nii").toFile();
		Files.write(file.toPath(), buf.array());

		Manager manager = new Manager();
		manager.addNewVolume(file.toURI());
		Volume volume = (Volume) manager.getBaseVolume();

		assertFalse(volume.isBinary());
		assertFalse(volume.findRangeSeriesSlowly().isBinary());
		assertEquals(100, volume.findRangeVolume().getMin());
	}
}
