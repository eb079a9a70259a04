/*
 * Writes a small NIfTI, an Analyze image and a hand-built implicit VR DICOM file. Each is read
 * through HeaderEditor.readFiles, one field is changed through the returned EditableHeader, and
 * the header is written back. A fresh read then checks the new value. The NIfTI and DICOM cases
 * also reopen the file as a Volume to check that the voxels survive the rewrite.
 */
package edu.garsalio.ric.mango.dialogs.modal.headereditor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.volume.EditableHeader;
import edu.garsalio.ric.volume.Volume;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Image Info > Header > Edit...: a field is changed, the header saved, and the image read again. */
class HeaderEditorTest {

	@Test
	void editedFieldsAreWrittenAndReadBack(@TempDir Path dir) throws Exception {
		ByteBuffer buf = TinyImages.niftiHeader(new int[] { 3, 2, 2, 2, 1, 1, 1, 1 }, 1, 1, 1, 1);
		// Eight 16-bit voxels (2 x 2 x 2) follow the 352-byte header, holding 1 to 8 in stored
		// order.
		for (int ctr = 0; ctr < 8; ctr++) {
			buf.putShort(352 + 2 * ctr, (short) (ctr + 1));
		}
		File file = dir.resolve("edit.nii").toFile();
		Files.write(file.toPath(), buf.array());
		Volume.loadFormats(); // as the program does when it starts

		// what Save does with the editor's fields: set each changed value, then write the header once
		EditableHeader editable = (EditableHeader) new HeaderEditor(file, null).readFiles();
		editable.setEditableFieldValue("Description", "edited here", 0);
		editable.setEditableFieldValue("Data Scale (Slope, Intercept)", "2.5", 0);
		// Both edits go out in one writeHeader call, and the slope 2.5 makes the stored voxel 1
		// read back as 2.5.
		editable.writeHeader();

		Map<String, List<String>> fields = ((EditableHeader) new HeaderEditor(file, null).readFiles()).getEditableFieldValues();
		assertEquals(List.of("edited here"), fields.get("Description"));
		assertEquals(2.5, Double.parseDouble(fields.get("Data Scale (Slope, Intercept)").get(0)));
		// Rewriting the header must not change the file's size: 352 header bytes plus 16 voxel
		// bytes.
		assertEquals(buf.capacity(), file.length());
		// the first stored voxel (1) shows at the display's left, anterior, superior corner
		assertEquals(2.5, new Volume(file).getVoxelValueAtIndex(0, 1, 1), 1e-9);
	}

	@Test
	void editedAnalyzeVoxelUnitIsWritten(@TempDir Path dir) throws Exception {
		File hdr = TinyImages.writeAnalyze(dir, "brain");
		Volume.loadFormats(); // as the program does when it starts

		EditableHeader editable = (EditableHeader) new HeaderEditor(hdr, null).readFiles();
		editable.setEditableFieldValue("Voxel Unit", "cm", 0);
		editable.writeHeader();

		Map<String, List<String>> fields = ((EditableHeader) new HeaderEditor(hdr, null).readFiles()).getEditableFieldValues();
		assertEquals(List.of("cm"), fields.get("Voxel Unit"));
	}

	@Test
	void editedImplicitVrDicomKeepsItsPixels(@TempDir Path dir) throws Exception {
		// implicit VR little endian: after the explicit meta group, each element is tag, 4-byte length, value
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 128-byte preamble, then the magic word; the meta group after it is explicit VR
		// whatever syntax the data set uses.
		out.writeBytes(new byte[128]);
		out.writeBytes("DICM".getBytes(StandardCharsets.US_ASCII));
		// This is the group length element: its value 26 covers the transfer syntax element that
		// follows, 8 header bytes plus an 18-byte value.
		out.writeBytes(le(12).putShort((short) 2).putShort((short) 0).put("UL".getBytes(StandardCharsets.US_ASCII))
				.putShort((short) 4).putInt(26).array());
		out.writeBytes(le(8).putShort((short) 2).putShort((short) 0x10).put("UI".getBytes(StandardCharsets.US_ASCII))
				.putShort((short) 18).array());
		// The UID is padded with a NUL to an even 18 bytes, and every element after it is written
		// by element() with no VR.
		out.writeBytes("1.2.840.10008.1.2\0".getBytes(StandardCharsets.US_ASCII));
		element(out, 0x0008, 0x0060, "OT");
		element(out, 0x0010, 0x0010, "OLD^NAME");
		// a sequence of undefined length holding one item with one element, then its delimiter
		out.writeBytes(le(16).putShort((short) 0x0040).putShort((short) 0x0260).putInt(-1)
				.putShort((short) 0xFFFE).putShort((short) 0xE000).putInt(12).array());
		// The item's explicit length 12 is this element's 8-byte tag and length plus its 4-byte
		// value.
		element(out, 0x0008, 0x0100, "CODE");
		out.writeBytes(le(8).putShort((short) 0xFFFE).putShort((short) 0xE0DD).putInt(0).array());
		// One sample per pixel, 16 bits allocated and stored, high bit 15, pixel representation 1
		// (signed).
		element(out, 0x0028, 0x0002, le(2).putShort((short) 1).array());
		element(out, 0x0028, 0x0004, "MONOCHROME2 ");
		element(out, 0x0028, 0x0010, le(2).putShort((short) TinyImages.ROWS).array());
		element(out, 0x0028, 0x0011, le(2).putShort((short) TinyImages.COLS).array());
		element(out, 0x0028, 0x0100, le(2).putShort((short) 16).array());
		element(out, 0x0028, 0x0101, le(2).putShort((short) 16).array());
		element(out, 0x0028, 0x0102, le(2).putShort((short) 15).array());
		element(out, 0x0028, 0x0103, le(2).putShort((short) 1).array());
		// Pixel data in row order, two little-endian bytes per voxel, taken from
		// TinyImages.valueAt.
		ByteBuffer pixels = le(TinyImages.COLS * TinyImages.ROWS * 2);
		for (int ctr = 0; ctr < TinyImages.COLS * TinyImages.ROWS; ctr++)
			pixels.putShort((short) TinyImages.valueAt(ctr));
		element(out, 0x7FE0, 0x0010, pixels.array());
		File file = dir.resolve("implicit.dcm").toFile();
		Files.write(file.toPath(), out.toByteArray());

		EditableHeader editable = (EditableHeader) new HeaderEditor(file, null).readFiles();
		// The rewrite must get past the undefined-length sequence intact, which the pixel loop
		// below checks value by value.
		editable.setEditableFieldValue("(0010,0010) Patient's Name", "NEW^NAME", 0);
		editable.writeHeader();

		Map<String, List<String>> fields = ((EditableHeader) new HeaderEditor(file, null).readFiles()).getEditableFieldValues();
		assertEquals(List.of("NEW^NAME"), fields.get("(0010,0010) Patient's Name"));
		Volume volume = new Volume(file);
		for (int j = 0; j < TinyImages.ROWS; j++)
			for (int i = 0; i < TinyImages.COLS; i++)
				assertEquals(TinyImages.value(i, j, 0), volume.getVoxelValueAtIndex(i, j, 0), 1e-6);
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static void element(ByteArrayOutputStream out, int group, int element, String text) {
		element(out, group, element, text.getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Writes one implicit VR element: group, element, 4-byte length, then the value. Every caller
	 * here passes an even-length value.
	 */
	private static void element(ByteArrayOutputStream out, int group, int element, byte[] value) {
		out.writeBytes(le(8).putShort((short) group).putShort((short) element).putInt(value.length).array());
		out.writeBytes(value);
	}
}
