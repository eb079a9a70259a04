package edu.garsalio.ric.volume.formats.nifti;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A single-file NIfTI-1 image written by hand, as another program would write it, opened as the program opens files. */
class NIFTITest {
	private static final int COLS = 4;
	private static final int ROWS = 3;
	private static final int SLICES = 2;

	@Test
	void readsHandWrittenSingleFile(@TempDir Path dir) throws Exception {
		// the 348-byte NIfTI-1 header, the 4-byte extension flag (no extensions), then the voxels
		ByteBuffer buf = ByteBuffer.allocate(352 + COLS * ROWS * SLICES * 2).order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(0, 348); // sizeof_hdr
		short[] dim = { 3, COLS, ROWS, SLICES, 1, 1, 1, 1 };
		for (int ctr = 0; ctr < dim.length; ctr++)
			buf.putShort(40 + 2 * ctr, dim[ctr]);
		buf.putShort(70, (short) 4); // datatype DT_INT16
		buf.putShort(72, (short) 16); // bitpix
		float[] pixdim = { 1, 1.5f, 2, 3.25f, 0, 0, 0, 0 };
		for (int ctr = 0; ctr < pixdim.length; ctr++)
			buf.putFloat(76 + 4 * ctr, pixdim[ctr]);
		buf.putFloat(108, 352); // vox_offset
		buf.putFloat(112, 2); // scl_slope
		buf.putFloat(116, 1); // scl_inter
		buf.put(123, (byte) 2); // xyzt_units: millimetres
		buf.put(344, (byte) 'n').put(345, (byte) '+').put(346, (byte) '1').put(347, (byte) 0);
		// stored value of column i, row j, slice k: 100k + 10j + i - 50
		for (int k = 0; k < SLICES; k++)
			for (int j = 0; j < ROWS; j++)
				for (int i = 0; i < COLS; i++)
					buf.putShort(352 + 2 * (i + COLS * (j + ROWS * k)), (short) (100 * k + 10 * j + i - 50));

		File file = dir.resolve("hand.nii").toFile();
		Files.write(file.toPath(), buf.array());

		Volume volume = new Volume(file);
		assertTrue(volume.isNIFTI());

		ImageDimensions id = volume.getImageDimensions();
		assertEquals(COLS, id.getCols());
		assertEquals(ROWS, id.getRows());
		assertEquals(SLICES, id.getSlices());
		assertEquals(1, id.getTimepoints());

		ImageType it = volume.getImageType();
		assertEquals(2, it.getNumBytesPerVoxel());
		assertEquals(ImageType.BYTE_TYPE_INTEGER, it.getByteType());
		assertTrue(it.isLittleEndian());

		VoxelDimensions vd = volume.getVoxelDimensions();
		assertEquals(1.5, vd.getColSize(true), 1e-6);
		assertEquals(2.0, vd.getRowSize(true), 1e-6);
		assertEquals(3.25, vd.getSliceThickness(true), 1e-6);
		assertEquals(2, vd.getSpatialUnit());

		// Without a q-form or s-form the file is taken as "XYZ+++"; the display layout ("XYZ+--")
		// shows rows and slices the other way round. Values are scaled by slope 2 and intercept 1.
		assertEquals("XYZ+++", volume.getOrientationString());
		for (int k = 0; k < SLICES; k++)
			for (int j = 0; j < ROWS; j++)
				for (int i = 0; i < COLS; i++)
					assertEquals(2 * (100 * k + 10 * j + i - 50) + 1,
							volume.getVoxelValueAtIndex(i, ROWS - 1 - j, SLICES - 1 - k), 1e-6);
	}
}
