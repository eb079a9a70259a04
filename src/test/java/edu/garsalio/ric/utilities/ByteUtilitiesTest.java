/*
 * Checks the byte helpers against java.nio ByteBuffer in each byte order. It covers reads of every
 * width from offset 1, writes of short, int, float and double before and after swap, round trips
 * through the array-filling helpers, and the string, search and hex helpers used on headers.
 */
package edu.garsalio.ric.utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

/**
 * The byte conversions of the image readers and writers (CTI and big endian DICOM read big endian,
 * little endian DICOM and the CSA headers read with swap..., Analyze and NIfTI test a swapped header
 * size), checked against java.nio at an odd offset with the sign bits set.
 */
class ByteUtilitiesTest {

	/**
	 * Ten bytes leave room for an eight-byte read at offset 1. The big-endian reads from offset 1
	 * start at 0xC3, so each one has its sign bit set.
	 */
	private static final byte[] DATA = { 0x11, (byte) 0xC3, (byte) 0xF5, 0x48, (byte) 0x81, 0x7F, (byte) 0xFE,
			0x02, (byte) 0x9A, 0x40 };

	@Test
	void readsBothByteOrders() {
		ByteBuffer big = ByteBuffer.wrap(DATA).order(ByteOrder.BIG_ENDIAN);
		ByteBuffer little = ByteBuffer.wrap(DATA).order(ByteOrder.LITTLE_ENDIAN);

		assertEquals(big.getShort(1), ByteUtilities.getShort(DATA, 1));
		assertEquals(big.getInt(1), ByteUtilities.getInt(DATA, 1));
		assertEquals(big.getLong(1), ByteUtilities.getLong(DATA, 1));
		assertEquals(big.getFloat(1), ByteUtilities.getFloat(DATA, 1));
		assertEquals(big.getDouble(1), ByteUtilities.getDouble(DATA, 1));

		assertEquals(little.getShort(1), ByteUtilities.swapShort(DATA, 1));
		assertEquals(little.getInt(1), ByteUtilities.swapInt(DATA, 1));
		assertEquals(little.getFloat(1), ByteUtilities.swapFloat(DATA, 1));
		assertEquals(little.getDouble(1), ByteUtilities.swapDouble(DATA, 1));
		// getDouble2 takes no offset; the test expects it to read the first eight bytes little
		// endian.
		assertEquals(little.getDouble(0), ByteUtilities.getDouble2(DATA));

		// ByteConverter is held to the same little-endian results as ByteUtilities' swap reads.
		assertEquals(little.getShort(1), ByteConverter.swapShort(DATA, 1));
		assertEquals(little.getInt(1), ByteConverter.swapInt(DATA, 1));
	}

	@Test
	void writesBothByteOrders() {
		short s = (short) 0xC3F5;
		int i = 0xC3F54881;
		float f = Float.intBitsToFloat(0x1234807F); // swapped, its bits are a NaN pattern
		double d = -1234.5678e-90;

		// getBytes without swap must match ByteBuffer's default big-endian layout.
		assertArrayEquals(ByteBuffer.allocate(2).putShort(s).array(), ByteUtilities.getBytes(s));
		assertArrayEquals(ByteBuffer.allocate(4).putInt(i).array(), ByteUtilities.getBytes(i));
		assertArrayEquals(ByteBuffer.allocate(8).putDouble(d).array(), ByteUtilities.getBytes(d));

		// Swapping and then calling getBytes must give the little-endian layout; for example, s =
		// 0xC3F5 comes out as F5 then C3.
		assertArrayEquals(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(s).array(),
				ByteUtilities.getBytes(ByteUtilities.swap(s)));
		assertArrayEquals(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(i).array(),
				ByteUtilities.getBytes(ByteUtilities.swap(i)));
		// Raw bits keep the exact pattern in the expected bytes; floatToIntBits would collapse a
		// NaN to one canonical form.
		assertArrayEquals(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(Float.floatToRawIntBits(f)).array(),
				ByteUtilities.getBytes(ByteUtilities.swap(f)));
		assertArrayEquals(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(d).array(),
				ByteUtilities.getBytes(ByteUtilities.swap(d)));

		// One eight-byte buffer serves all three writes; the reads at offset 0 expect each value
		// at the front.
		byte[] unit = new byte[8];
		ByteUtilities.shortToBytes(s, unit);
		assertEquals(s, ByteUtilities.getShort(unit, 0));
		ByteUtilities.intToBytes(i, unit);
		// 0xC3F54881 is negative as an int, so both sides are compared as unsigned 32-bit values.
		assertEquals(0xC3F54881L, ByteUtilities.getInt(unit, 0) & 0xffffffffL);
		// The long has its top bit set, so a sign error in assembling the eight bytes would show
		// here.
		ByteUtilities.longToBytes(0x8123456789ABCDEFL, unit);
		assertEquals(0x8123456789ABCDEFL, ByteUtilities.getLong(unit, 0));
	}

	@Test
	void headerChecks() {
		// A little endian Analyze or NIfTI-1 header read big endian: its size field is 348 only
		// after swap.
		ByteBuffer header = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0, 348);
		header.order(ByteOrder.BIG_ENDIAN);
		assertEquals(348, ByteUtilities.swap(header.getInt(0)));

		// The buffer holds twenty zero bytes with nine characters at the front. A 14-byte read
		// from 0 must stop at the zero padding and give only "MATRIX72v".
		byte[] main = new byte[20];
		System.arraycopy("MATRIX72v".getBytes(), 0, main, 0, 9);
		main[14] = 'x';
		assertEquals("MATRIX72v", ByteUtilities.getString(main, 0, 14));
		assertEquals("x", ByteUtilities.getString(main, 14, 1));

		byte[] tag = { 'a', '1', '.', '2', '.', '8', '4', '0', '.', '1', '0' };
		// indexOf returns where the first match starts: 1 here, since tag begins with 'a'. It
		// returns -1 when the last digit differs.
		assertEquals(1, ByteUtilities.indexOf(tag, "1.2.840".getBytes()));
		assertEquals(-1, ByteUtilities.indexOf(tag, "1.2.841".getBytes()));
		// getHex must pad to four upper-case digits, so 0x28 prints as 0028.
		assertEquals("(0028,7FE0)", "(" + ByteConverter.getHex((short) 0x28) + ","
				+ ByteConverter.getHex((short) 0x7FE0) + ")");
	}
}
