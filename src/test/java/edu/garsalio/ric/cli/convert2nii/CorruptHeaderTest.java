/*
 * Feeds convert2nii two damaged inputs made from the tiny images and checks that it writes no
 * output for either. The first is an Analyze header cut to 100 of its 348 bytes, which must also
 * print the message naming the header's absolute path. The second is a gzipped NIfTI missing its
 * last 12 compressed bytes.
 */
package edu.garsalio.ric.cli.convert2nii;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.garsalio.ric.cli.TinyImages;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A truncated Analyze header gets the converter's own message and no output. */
class CorruptHeaderTest {

	@Test
	void reportsTruncatedHeader(@TempDir Path dir) throws Exception {
		File hdr = TinyImages.writeAnalyze(dir, "cut");
		Files.write(hdr.toPath(), Arrays.copyOf(Files.readAllBytes(hdr.toPath()), 100));

		String printed = TinyImages.run(() -> Convert2NIFTI.main(new String[] { hdr.toString() }));

		assertTrue(printed.contains("Header could not be read: " + hdr.getAbsolutePath()), printed);
		assertFalse(dir.resolve("cut.nii.gz").toFile().exists());
	}

	/** A .nii.gz whose compressed voxels are cut short is not converted into an image of zeros. */
	@Test
	void writesNothingForCutCompressedData(@TempDir Path dir) throws Exception {
		File nii = TinyImages.writeNifti(dir, "a.nii", 0);
		File gz = dir.resolve("cut.nii.gz").toFile();
		try (GZIPOutputStream out = new GZIPOutputStream(Files.newOutputStream(gz.toPath()))) {
			out.write(Files.readAllBytes(nii.toPath()));
		}
		// Cutting 12 bytes removes the 8-byte gzip trailer (CRC and length) and the end of the
		// compressed stream, so decompression runs out before all the voxels.
		Files.write(gz.toPath(), Arrays.copyOf(Files.readAllBytes(gz.toPath()), (int) gz.length() - 12));

		TinyImages.run(() -> Convert2NIFTI.main(new String[] { "-out", "out.nii.gz", gz.toString() }));

		assertFalse(dir.resolve("out.nii.gz").toFile().exists());
	}
}
