package edu.garsalio.ric.volume.formats.dicom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.garsalio.ric.volume.formats.dicom.compression.CompressedPart;
import edu.garsalio.ric.volume.formats.dicom.compression.RLEDecoder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An RLE Lossless frame (PS3.5 Annex G) of 16-bit pixels, read from a fragment inside a file. */
class RLEDecoderTest {
	private static final int[] PIXELS = { 0x0102, 0x0102, 0x0102, 0x0102, 0x0304, 0x0506, 0x0708, 0x0708, 0xFF00,
			0xFF00, 0xFF00, 0x1234 };

	@Test
	void decodesTwoSegmentFrame(@TempDir Path dir) throws Exception {
		// segment 1 holds the high bytes, segment 2 the low bytes; a negative code n repeats the next
		// byte 1-n times, a code n from 0 to 127 copies the next n+1 bytes, and -128 does nothing
		byte[] high = bytes(0xFD, 0x01, 0x01, 0x03, 0x05, 0xFF, 0x07, 0xFE, 0xFF, 0x00, 0x12, 0x00);
		byte[] low = bytes(0x80, 0xFD, 0x02, 0x01, 0x04, 0x06, 0xFF, 0x08, 0xFE, 0x00, 0x00, 0x34);
		ByteBuffer frame = ByteBuffer.allocate(RLEDecoder.HEADER_SIZE + high.length + low.length);
		frame.order(ByteOrder.LITTLE_ENDIAN);
		frame.putInt(2).putInt(RLEDecoder.HEADER_SIZE).putInt(RLEDecoder.HEADER_SIZE + high.length);
		frame.position(RLEDecoder.HEADER_SIZE);
		frame.put(high).put(low);

		// the fragment starts 16 bytes into the file, as pixel data items do after the DICOM header
		File file = dir.resolve("frame.rle").toFile();
		byte[] contents = new byte[16 + frame.capacity()];
		System.arraycopy(frame.array(), 0, contents, 16, frame.capacity());
		Files.write(file.toPath(), contents);
		CompressedPart part = new CompressedPart(file.toURI());
		part.addPart(16, frame.capacity());

		RLEDecoder decoder = new RLEDecoder();
		ByteBuffer output = decoder.decode(part, true, PIXELS.length);

		assertEquals(2, decoder.getNumSegments());

		for (int ctr = 0; ctr < PIXELS.length; ctr++) {
			int value = ((output.get(ctr) & 0xFF) << 8) | (output.get(ctr + PIXELS.length) & 0xFF);
			assertEquals(PIXELS[ctr], value, "pixel " + ctr);
		}
	}

	private static byte[] bytes(int... values) {
		byte[] array = new byte[values.length];

		for (int ctr = 0; ctr < values.length; ctr++) {
			array[ctr] = (byte) values[ctr];
		}

		return array;
	}
}
