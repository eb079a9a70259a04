/*
 * Converts the tiny NIfTI image with convert2dcm, which names its output after the input with an
 * _sc.dcm suffix, and opens the result with the program's Volume reader. The first test checks the
 * size and every voxel. The second checks that voxel sizes survive a default locale that formats
 * decimals with commas. The third checks that a file cut short still opens with both slices.
 */
package edu.garsalio.ric.cli.convert2dcm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** convert2dcm writes DICOM that the program's own DICOM reader reads back voxel for voxel. */
class Convert2DCMTest {

	@Test
	void writesDicomReadBack(@TempDir Path dir) throws Exception {
		File nii = TinyImages.writeNifti(dir, "brain.nii", 0);

		TinyImages.run(() -> Convert2DCM.main(new String[] { nii.toString() }));

		Volume volume = new Volume(dir.resolve("brain_sc.dcm").toFile());
		assertTrue(volume.getReadableHeader().getPluginName().startsWith("DICOM"));
		ImageDimensions id = volume.getImageDimensions();
		assertEquals(TinyImages.COLS, id.getCols());
		assertEquals(TinyImages.ROWS, id.getRows());
		assertEquals(TinyImages.SLICES, id.getSlices());
		// both files are "XYZ+++", shown with rows and slices the other way round
		for (int k = 0; k < TinyImages.SLICES; k++)
			for (int j = 0; j < TinyImages.ROWS; j++)
				for (int i = 0; i < TinyImages.COLS; i++)
					assertEquals(TinyImages.value(i, j, k), volume.getVoxelValueAtIndex(i,
							TinyImages.ROWS - 1 - j, TinyImages.SLICES - 1 - k), 1e-6);
	}

	@Test
	void writesDecimalPointsUnderCommaLocale(@TempDir Path dir) throws Exception {
		File nii = TinyImages.writeNifti(dir, "brain.nii", 0);

		Locale locale = Locale.getDefault();
		// Under this locale 1.5 would be formatted as 1,5. The DICOM decimal strings must still
		// read back as 1.5 and 3.25, the column width and slice thickness from the NIfTI header.
		Locale.setDefault(Locale.GERMANY);
		try {
			TinyImages.run(() -> Convert2DCM.main(new String[] { nii.toString() }));
		} finally {
			// The default locale is shared by the whole JVM, so it is restored in finally, before
			// the assertions and whether or not the tool throws.
			Locale.setDefault(locale);
		}

		VoxelDimensions vd = new Volume(dir.resolve("brain_sc.dcm").toFile()).getVoxelDimensions();
		assertEquals(1.5, vd.getColSize(true), 1e-6);
		assertEquals(3.25, vd.getSliceThickness(true), 1e-6);
	}

	@Test
	void cutShortDicomStillOpens(@TempDir Path dir) throws Exception {
		File nii = TinyImages.writeNifti(dir, "brain.nii", 0);
		TinyImages.run(() -> Convert2DCM.main(new String[] { nii.toString() }));

		// a copy that ended early: the last voxels of the last slice are missing
		Path dcm = dir.resolve("brain_sc.dcm");
		byte[] bytes = Files.readAllBytes(dcm);
		// Dropping the last 10 bytes removes the last five 16-bit voxels. The reader must still
		// report two slices rather than fail.
		Files.write(dcm, Arrays.copyOf(bytes, bytes.length - 10));

		assertEquals(TinyImages.SLICES, new Volume(dcm.toFile()).getImageDimensions().getSlices());
	}
}
