package edu.garsalio.ric.cli.convert2nii;

import static edu.garsalio.ric.cli.TinyImages.dicomElement;
import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.cli.TinyImages;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A series of RLE Lossless DICOM files (PS3.5 Annex G), one slice a file with an empty Basic Offset
 * Table, as most writers make them, decoded by the program's DICOM reader through convert2nii.
 */
class RLEDicomTest {

	@Test
	void decodesRleSeries(@TempDir Path dir) throws Exception {
		for (int k = 0; k < TinyImages.SLICES; k++)
			Files.write(dir.resolve("slice" + (k + 1) + ".dcm"), dicom(k));

		Path out = dir.resolve("rle.nii.gz");
		String first = dir.resolve("slice1.dcm").toString();
		TinyImages.run(() -> Convert2NIFTI.main(new String[] { "-out", out.toString(), first }));

		TinyImages.Image nii = TinyImages.readNifti(out.toFile());
		assertEquals(TinyImages.SLICES, nii.dim()[3]);
		for (int ctr = 0; ctr < TinyImages.VOXELS; ctr++)
			assertEquals(TinyImages.valueAt(ctr), nii.values()[ctr], 1e-6, "voxel " + ctr);
	}

	/** One slice as explicit VR little endian DICOM with its pixels in one RLE fragment. */
	private static byte[] dicom(int slice) {
		String uid = "1.2.3.4.5.6." + (slice + 1);
		ByteArrayOutputStream meta = new ByteArrayOutputStream();
		dicomElement(meta, 0x0002, 0x0001, "OB", new byte[] { 0, 1 });
		dicomElement(meta, 0x0002, 0x0002, "UI", text("1.2.840.10008.5.1.4.1.1.7"));
		dicomElement(meta, 0x0002, 0x0003, "UI", text(uid));
		dicomElement(meta, 0x0002, 0x0010, "UI", text("1.2.840.10008.1.2.5"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[128]);
		out.writeBytes(text("DICM"));
		byte[] metaLength = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(meta.size()).array();
		dicomElement(out, 0x0002, 0x0000, "UL", metaLength);
		out.writeBytes(meta.toByteArray());
		dicomElement(out, 0x0008, 0x0016, "UI", text("1.2.840.10008.5.1.4.1.1.7"));
		dicomElement(out, 0x0008, 0x0018, "UI", text(uid));
		dicomElement(out, 0x0008, 0x0060, "CS", text("OT"));
		dicomElement(out, 0x0010, 0x0010, "PN", text("RLE^TEST"));
		dicomElement(out, 0x0018, 0x0050, "DS", text("3.25"));
		dicomElement(out, 0x0020, 0x000D, "UI", text("1.2.3.4.5"));
		dicomElement(out, 0x0020, 0x000E, "UI", text("1.2.3.4.5.6"));
		dicomElement(out, 0x0020, 0x0013, "IS", text(String.valueOf(slice + 1)));
		dicomElement(out, 0x0020, 0x0032, "DS", text("0\\0\\" + 3.25 * slice));
		dicomElement(out, 0x0020, 0x0037, "DS", text("1\\0\\0\\0\\1\\0"));
		dicomElement(out, 0x0028, 0x0002, "US", uint16(1));
		dicomElement(out, 0x0028, 0x0004, "CS", text("MONOCHROME2"));
		dicomElement(out, 0x0028, 0x0010, "US", uint16(TinyImages.ROWS));
		dicomElement(out, 0x0028, 0x0011, "US", uint16(TinyImages.COLS));
		dicomElement(out, 0x0028, 0x0030, "DS", text("2\\1.5"));
		dicomElement(out, 0x0028, 0x0100, "US", uint16(16));
		dicomElement(out, 0x0028, 0x0101, "US", uint16(16));
		dicomElement(out, 0x0028, 0x0102, "US", uint16(15));
		dicomElement(out, 0x0028, 0x0103, "US", uint16(1));
		// Pixel Data of undefined length: an empty offset table item, the fragment, the delimiter
		out.writeBytes(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0x7FE0)
				.putShort((short) 0x0010).put(text("OB")).putShort((short) 0).putInt(-1).array());
		item(out, 0xE000, new byte[0]);
		item(out, 0xE000, rleFrame(slice));
		item(out, 0xE0DD, new byte[0]);
		return out.toByteArray();
	}

	/** The 64-byte RLE header, then the high bytes and the low bytes of every pixel, each a segment. */
	private static byte[] rleFrame(int slice) {
		int pixels = TinyImages.COLS * TinyImages.ROWS;
		byte[] high = new byte[pixels];
		byte[] low = new byte[pixels];
		for (int ctr = 0; ctr < pixels; ctr++) {
			int value = TinyImages.valueAt(slice * pixels + ctr);
			high[ctr] = (byte) (value >> 8);
			low[ctr] = (byte) value;
		}
		byte[] first = packBits(high);
		byte[] second = packBits(low);
		ByteBuffer frame = ByteBuffer.allocate(64 + first.length + second.length);
		frame.order(ByteOrder.LITTLE_ENDIAN);
		frame.putInt(2).putInt(64).putInt(64 + first.length).position(64);
		return frame.put(first).put(second).array();
	}

	/** Runs of a repeated byte as replicate runs, other bytes as one-byte literal runs, padded even. */
	private static byte[] packBits(byte[] in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int pos = 0; pos < in.length;) {
			int run = 1;
			while (pos + run < in.length && run < 128 && in[pos + run] == in[pos])
				run++;
			out.write(run > 1 ? 1 - run : 0);
			out.write(in[pos]);
			pos += run;
		}
		if (out.size() % 2 != 0)
			out.write(-128);
		return out.toByteArray();
	}


	private static void item(ByteArrayOutputStream out, int element, byte[] value) {
		out.writeBytes(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0xFFFE)
				.putShort((short) element).putInt(value.length).array());
		out.writeBytes(value);
	}

	/** A string value padded to even length, with a NUL for UIDs as with a space elsewhere. */
	private static byte[] text(String value) {
		String padded = value.length() % 2 == 0 ? value : value + (value.startsWith("1.") ? "\0" : " ");
		return padded.getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] uint16(int value) {
		return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) value).array();
	}
}
