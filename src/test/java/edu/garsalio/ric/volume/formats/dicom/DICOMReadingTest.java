/*
 * Builds small DICOM headers in memory with the shared dicomElement helper, writes each to a
 * temporary file, and opens it through the DICOM class to check one parsed field. A third case
 * gives the folder filter a file whose only content is the DICM mark at the parser's offset.
 */
package edu.garsalio.ric.volume.formats.dicom;

import static edu.garsalio.ric.cli.TinyImages.dicomElement;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Explicit VR little endian headers without a preamble or file meta group, read by the DICOM parser. */
class DICOMReadingTest {

	@Test
	void readsPastSequenceDoubleAndLongValues(@TempDir Path dir) throws Exception {
		ByteArrayOutputStream out = start();
		// An empty sequence, an eight-byte OD value and a 40000-byte LT value come before Rows.
		// Rows reads as 3 only if the parser steps over each of them correctly.
		dicomElement(out, 0x0008, 0x1140, "SQ", new byte[0]);
		dicomElement(out, 0x0018, 0x9219, "OD", new byte[8]);
		byte[] comments = new byte[40000];
		Arrays.fill(comments, (byte) 'a');
		dicomElement(out, 0x0020, 0x4000, "LT", comments);
		// Rows = 3, stored as a little-endian unsigned short.
		dicomElement(out, 0x0028, 0x0010, "US", new byte[] { 3, 0 });

		assertEquals(3, read(dir, out).getRows());
	}

	@Test
	void takesSingleValuePixelSpacingForRows(@TempDir Path dir) throws Exception {
		ByteArrayOutputStream out = start();
		// Pixel spacing usually holds two values; here a single value, padded with a space, must
		// still give a row spacing of 0.5.
		dicomElement(out, 0x0028, 0x0030, "DS", "0.5 ".getBytes(StandardCharsets.US_ASCII));

		assertEquals(0.5, read(dir, out).getRowSpacing());
	}

	@Test
	void folderFilterAcceptsFileWithPreamble(@TempDir Path dir) throws Exception {
		File file = dir.resolve("image.dcm").toFile();
		// Two hundred zero bytes, with DICM written at the magic offset and nothing else in the
		// file.
		byte[] data = new byte[200];
		System.arraycopy("DICM".getBytes(StandardCharsets.US_ASCII), 0, data, Parser.MAGIC_COOKIE_OFFSET, 4);
		Files.write(file.toPath(), data);

		assertTrue(new DICOMFileFilter(true).accept(file));
	}

	/** The first element's group and element are small, which is how the parser finds a header with no magic number. */
	private static ByteArrayOutputStream start() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		dicomElement(out, 0x0008, 0x0008, "CS", "ORIGINAL".getBytes(StandardCharsets.US_ASCII));
		return out;
	}

	private static DICOM read(Path dir, ByteArrayOutputStream out) throws Exception {
		File file = dir.resolve("header.dcm").toFile();
		Files.write(file.toPath(), out.toByteArray());
		// The DICOM reader takes the file as a URI.
		return new DICOM(file.toURI());
	}

}
