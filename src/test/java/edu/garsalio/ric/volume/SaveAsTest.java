/*
 * Writes a 4x3x2 16-bit NIfTI by hand and saves it as NIfTI and then as Analyze with the same type
 * and orientation. Each saved file is reopened and checked for its NIfTI flag, column size and
 * every voxel value against the original.
 */
package edu.garsalio.ric.volume;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.cli.TinyImages;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File > Save As... to NIfTI and to Analyze: each saved image opens again with the same voxel values. */
class SaveAsTest {

	@Test
	void savedNiftiAndAnalyzeOpenWithTheSameValues(@TempDir Path dir) throws Exception {
		// The dims 4, 3 and 2 give 24 voxels, placed after the 348-byte header and the 4-byte
		// extension flag.
		ByteBuffer buf = TinyImages.niftiHeader(new int[] { 3, 4, 3, 2, 1, 1, 1, 1 }, 1, 1.5f, 2, 3);
		for (int ctr = 0; ctr < 24; ctr++) {
			// Values ctr * 7 - 40 run from -40 up to 121, so the signed 16-bit type is exercised
			// on both sides of zero.
			buf.putShort(352 + 2 * ctr, (short) (ctr * 7 - 40));
		}
		File file = dir.resolve("orig.nii").toFile();
		Files.write(file.toPath(), buf.array());

		Volume original = new Volume(file);
		for (String format : new String[] { "NIFTI", "Analyze" }) {
			// A fresh Volume for each format keeps the two saves independent of each other.
			Volume volume = new Volume(file);
			File saved = dir.resolve(format.equals("NIFTI") ? "saved.nii" : "saved.hdr").toFile();
			volume.writeFilesAs(saved, format, new ImageType(2, ImageType.BYTE_TYPE_INTEGER, 16, true),
					volume.getOrientationString(), false, false);

			Volume reopened = new Volume(saved);
			assertEquals(format.equals("NIFTI"), reopened.isNIFTI(), format);
			assertEquals(1.5, reopened.getVoxelDimensions().getColSize(true), 1e-6, format);
			for (int z = 0; z < 2; z++) {
				for (int y = 0; y < 3; y++) {
					for (int x = 0; x < 4; x++) {
						assertEquals(original.getVoxelValueAtIndex(x, y, z), reopened.getVoxelValueAtIndex(x, y, z), 1e-9, format);
					}
				}
			}
		}
		// Analyze keeps its voxels in a separate .img beside the .hdr. That file must hold exactly
		// 24 voxels of two bytes each, with nothing else.
		assertEquals(24 * 2, dir.resolve("saved.img").toFile().length());
	}
}
