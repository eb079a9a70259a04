package edu.garsalio.ric.utilities;

/**
 * Byte conversions of the older DICOM readers, which read little endian files: swapShort and
 * swapInt read little endian values, the get... readers big endian ones (as ByteUtilities, which
 * does the work).
 */
public final class ByteConverter {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	private ByteConverter() {
	}

	/**
	 * The four bytes of value, big endian.
	 */
	public static byte[] getBytes(int value) {
		return ByteUtilities.getBytes(value);
	}

	/**
	 * Two upper case hex digits for each of length bytes from offset, so the bytes 00 28 give
	 * "0028".
	 */
	public static String getHex(byte[] bytes, int offset, int length) {
		StringBuilder sb = new StringBuilder(2 * length);
		for (int ctr = offset; ctr < offset + length; ctr++) {
			sb.append(HEX_DIGITS[(bytes[ctr] >> 4) & 0xf]);
			sb.append(HEX_DIGITS[bytes[ctr] & 0xf]);
		}
		return sb.toString();
	}

	/**
	 * Four upper case hex digits, so 0x7fe0 gives "7FE0".
	 */
	public static String getHex(short value) {
		return getHex(ByteUtilities.getBytes(value), 0, 2);
	}

	/**
	 * The byte as an unsigned character code from 0 to 255.
	 */
	public static char getChar(byte value) {
		return (char) (value & 0xff);
	}

	/**
	 * A new array with the bytes in reverse order; the argument is left unchanged. A single little
	 * endian value becomes the same value big endian.
	 */
	public static byte[] swap(byte[] bytes) {
		byte[] swapped = new byte[bytes.length];
		for (int ctr = 0; ctr < bytes.length; ctr++)
			swapped[ctr] = bytes[bytes.length - 1 - ctr];
		return swapped;
	}

	public static short swapShort(byte[] bytes, int index) {
		return ByteUtilities.swapShort(bytes, index);
	}

	public static int swapInt(byte[] bytes, int index) {
		return ByteUtilities.swapInt(bytes, index);
	}

	public static short getShort(byte[] bytes, int index) {
		return ByteUtilities.getShort(bytes, index);
	}

	public static int getInt(byte[] bytes, int index) {
		return ByteUtilities.getInt(bytes, index);
	}

	public static float getFloat(byte[] bytes, int index) {
		return ByteUtilities.getFloat(bytes, index);
	}

	public static double getDouble(byte[] bytes, int index) {
		return ByteUtilities.getDouble(bytes, index);
	}

	public static double getDouble2(byte[] bytes) {
		return ByteUtilities.getDouble2(bytes);
	}
}
