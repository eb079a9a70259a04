package edu.garsalio.ric.utilities;

import java.nio.charset.StandardCharsets;

/**
 * Conversions between numbers and bytes. The get and ...ToBytes methods use big endian order
 * (most significant byte first, as in CTI and big endian DICOM files); the swap... readers take
 * the bytes in little endian order. For example, the bytes 01 02 give the short 0x0102 with
 * getShort and 0x0201 with swapShort.
 */
public final class ByteUtilities {

	private ByteUtilities() {
	}

	/**
	 * Reverses the byte order of a value, so 0x1234 becomes 0x3412.
	 */
	public static short swap(short value) {
		return (short) (((value & 0xff) << 8) | ((value >> 8) & 0xff));
	}

	public static int swap(int value) {
		return ((value & 0xff) << 24) | (((value >> 8) & 0xff) << 16) | (((value >> 16) & 0xff) << 8)
				| ((value >> 24) & 0xff);
	}

	public static long swap(long value) {
		long result = 0;
		for (int ctr = 0; ctr < 8; ctr++)
			result = (result << 8) | ((value >> (8 * ctr)) & 0xffL);
		return result;
	}

	/**
	 * Works on the raw bit pattern: the result only means something when its bytes are written out
	 * with getBytes(float), which keeps the pattern as it is.
	 */
	public static float swap(float value) {
		return Float.intBitsToFloat(swap(Float.floatToRawIntBits(value)));
	}

	public static double swap(double value) {
		return Double.longBitsToDouble(swap(Double.doubleToRawLongBits(value)));
	}

	/**
	 * Two bytes at index, big endian.
	 */
	public static short getShort(byte[] bytes, int index) {
		return (short) (((bytes[index] & 0xff) << 8) | (bytes[index + 1] & 0xff));
	}

	/**
	 * Four bytes at index, big endian.
	 */
	public static int getInt(byte[] bytes, int index) {
		return ((bytes[index] & 0xff) << 24) | ((bytes[index + 1] & 0xff) << 16) | ((bytes[index + 2] & 0xff) << 8)
				| (bytes[index + 3] & 0xff);
	}

	/**
	 * Eight bytes at index, big endian.
	 */
	public static long getLong(byte[] bytes, int index) {
		long result = 0;
		for (int ctr = 0; ctr < 8; ctr++)
			result = (result << 8) | (bytes[index + ctr] & 0xffL);
		return result;
	}

	/**
	 * An IEEE 754 single from four bytes at index, big endian.
	 */
	public static float getFloat(byte[] bytes, int index) {
		return Float.intBitsToFloat(getInt(bytes, index));
	}

	/**
	 * An IEEE 754 double from eight bytes at index, big endian.
	 */
	public static double getDouble(byte[] bytes, int index) {
		return Double.longBitsToDouble(getLong(bytes, index));
	}

	/**
	 * The IEEE 754 double held in the first eight bytes of a value, little endian (the byte order of
	 * a DICOM value whose transfer syntax is little endian).
	 */
	public static double getDouble2(byte[] bytes) {
		return swapDouble(bytes, 0);
	}

	/**
	 * Two bytes at index, little endian.
	 */
	public static short swapShort(byte[] bytes, int index) {
		return (short) (((bytes[index + 1] & 0xff) << 8) | (bytes[index] & 0xff));
	}

	/**
	 * Four bytes at index, little endian.
	 */
	public static int swapInt(byte[] bytes, int index) {
		return ((bytes[index + 3] & 0xff) << 24) | ((bytes[index + 2] & 0xff) << 16) | ((bytes[index + 1] & 0xff) << 8)
				| (bytes[index] & 0xff);
	}

	public static float swapFloat(byte[] bytes, int index) {
		return Float.intBitsToFloat(swapInt(bytes, index));
	}

	public static double swapDouble(byte[] bytes, int index) {
		return Double.longBitsToDouble(swap(getLong(bytes, index)));
	}

	/**
	 * The two bytes of value, big endian.
	 */
	public static byte[] getBytes(short value) {
		byte[] bytes = new byte[2];
		shortToBytes(value, bytes);
		return bytes;
	}

	public static byte[] getBytes(int value) {
		byte[] bytes = new byte[4];
		intToBytes(value, bytes);
		return bytes;
	}

	/**
	 * The raw bit pattern is kept, so a value made by swap(float) comes out byte for byte.
	 */
	public static byte[] getBytes(float value) {
		return getBytes(Float.floatToRawIntBits(value));
	}

	public static byte[] getBytes(double value) {
		byte[] bytes = new byte[8];
		longToBytes(Double.doubleToRawLongBits(value), bytes);
		return bytes;
	}

	/**
	 * Writes value into bytes[0] and bytes[1], big endian, the order getShort reads.
	 */
	public static void shortToBytes(short value, byte[] bytes) {
		bytes[0] = (byte) (value >> 8);
		bytes[1] = (byte) value;
	}

	/**
	 * Writes value into bytes[0] to bytes[3], big endian, the order getInt reads.
	 */
	public static void intToBytes(int value, byte[] bytes) {
		bytes[0] = (byte) (value >> 24);
		bytes[1] = (byte) (value >> 16);
		bytes[2] = (byte) (value >> 8);
		bytes[3] = (byte) value;
	}

	/**
	 * Writes value into bytes[0] to bytes[7], big endian, the order getLong reads.
	 */
	public static void longToBytes(long value, byte[] bytes) {
		for (int ctr = 0; ctr < 8; ctr++)
			bytes[ctr] = (byte) (value >> (56 - 8 * ctr));
	}

	/**
	 * A fixed-size C char field: length bytes from offset, ending early at the first NUL byte. Each
	 * byte is one character (ISO 8859-1).
	 */
	public static String getString(byte[] bytes, int offset, int length) {
		int end = offset;
		while (end < offset + length && bytes[end] != 0)
			end++;
		return new String(bytes, offset, end - offset, StandardCharsets.ISO_8859_1);
	}

	/**
	 * The index of the first place pattern occurs in data, or -1 when it does not occur. An empty
	 * pattern is found at 0.
	 */
	public static int indexOf(byte[] data, byte[] pattern) {
		for (int ctr = 0; ctr <= data.length - pattern.length; ctr++) {
			int ctrP = 0;
			while (ctrP < pattern.length && data[ctr + ctrP] == pattern[ctrP])
				ctrP++;
			if (ctrP == pattern.length)
				return ctr;
		}
		return -1;
	}
}
