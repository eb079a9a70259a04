/*
 * Builds three inputs by hand: an Analyze pair, a microPET header with its raw data file, and a
 * NEMA .des header with its .ima data. Each is run through convert2nii, and the gzipped NIfTI
 * named after the input's base is read back so that every voxel can be checked against valueAt.
 */
package edu.garsalio.ric.cli.convert2nii;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.cli.TinyImages;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** convert2nii turns a hand-written Analyze pair or microPET header into a gzipped NIfTI-1 file. */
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
		// pixdim[3] = 3.25 is the slice thickness from the Analyze header, which shows that voxel
		// sizes carry over as well as voxels.
		assertEquals(3.25f, nii.pixdim()[3]);
		for (int ctr = 0; ctr < TinyImages.VOXELS; ctr++)
			assertEquals(TinyImages.valueAt(ctr), nii.values()[ctr], 1e-6, "voxel " + ctr);
	}

	@Test
	void convertsMicroPETNamingItsDataByAbsolutePath(@TempDir Path dir) throws Exception {
		ByteBuffer img = ByteBuffer.allocate(TinyImages.VOXELS * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int ctr = 0; ctr < TinyImages.VOXELS; ctr++)
			img.putShort(2 * ctr, (short) TinyImages.valueAt(ctr));
		Files.write(dir.resolve("pet.img"), img.array());
		// the data file is named by the path it had where the scan was acquired
		Path hdr = dir.resolve("pet.img.hdr");
		// file_name points at a directory that does not exist here, so the voxels can only be
		// found through pet.img beside the header. scale_factor 1 means the stored values must
		// come back unchanged.
		Files.writeString(hdr, "version 001\nfile_name /acquired/elsewhere/pet.img\ndata_type 2\n"
				+ "x_dimension 4\ny_dimension 3\nz_dimension 2\ntotal_frames 1\npixel_size 0.1\n"
				+ "axial_plane_size 0.1\nend_of_header\nframe 0\nscale_factor 1\nminimum -50\n"
				+ "maximum 73\nframe_duration 1\nend_of_header\n");

		TinyImages.run(() -> Convert2NIFTI.main(new String[] { hdr.toString() }));

		TinyImages.Image nii = TinyImages.readNifti(dir.resolve("pet.nii.gz").toFile());
		for (int ctr = 0; ctr < TinyImages.VOXELS; ctr++)
			assertEquals(TinyImages.valueAt(ctr), nii.values()[ctr], 1e-6, "voxel " + ctr);
	}

	@Test
	void convertsNemaKeepingOnlyStoredBits(@TempDir Path dir) throws Exception {
		// 12 of 16 bits stored: the bits above them hold an overlay plane, not part of the value
		ByteBuffer ima = ByteBuffer.allocate(TinyImages.VOXELS * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int ctr = 0; ctr < TinyImages.VOXELS; ctr++)
			ima.putShort(2 * ctr, (short) (0x1000 | (TinyImages.valueAt(ctr) + 50)));
		Files.write(dir.resolve("scan.ima"), ima.array());
		Path des = dir.resolve("scan.des");
		Files.writeString(des, "NEMA01\nTOTAL_VOLUMES=1\n$VOLUME=1\nTOTAL_SCANS=2\nROWS=3\nCOLUMNS=4\n"
				+ "ROWVEC=1.0,0.0,0.0\nCOLVEC=0.0,1.0,0.0\nSLICEVEC=0.0,0.0,1.0\nORIENTATION=XYZ+++\n"
				+ "PIXEL_REPRESENTATION=UNSIGNED\nBITS_ALLOCATED=16\nBITS_STORED=12\nHIGH_BIT=7\n"
				+ "$SLICE=1\nDATA=\"scan.ima\",0\n$SLICE=2\nDATA=\"scan.ima\",24\n");

		TinyImages.run(() -> Convert2NIFTI.main(new String[] { des.toString() }));

		TinyImages.Image nii = TinyImages.readNifti(dir.resolve("scan.nii.gz").toFile());
		for (int ctr = 0; ctr < TinyImages.VOXELS; ctr++)
			assertEquals(TinyImages.valueAt(ctr) + 50, nii.values()[ctr], 1e-6, "voxel " + ctr);
	}
}
