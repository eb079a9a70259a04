package edu.garsalio.ric.volume;

/**
 * Class for describing how many bytes of data there are in a voxel, what format
 * the data is in (e.g. an integer value), how many bits of the data are
 * significant (e.g. there may be 4 bytes for the data, but only 2 of the bytes
 * actually counts towards the voxel value), if the data represents an ASCII
 * character or not, and the endianness of the data. Objects can be cloned and
 * compared.
 * 
 */
public class ImageType implements Cloneable {

	/* Signifying that the data type is not recognized*/
	public final static int BYTE_TYPE_UNKNOWN = 0;

	/* Signifying that the data type is a binary format */
	public final static int BYTE_TYPE_BINARY = 1;

	/* Signifying that the data type is a signed integer type */
	public final static int BYTE_TYPE_INTEGER = 2;

	/* Signifying that the data type is an unsigned integer type */
	public final static int BYTE_TYPE_INTEGER_UNSIGNED = 3;

	/* Signifying that the data type is a floating-point number type */
	public final static int BYTE_TYPE_FLOAT = 4;

	/* Signifying that the data type is a complex number type */
	public final static int BYTE_TYPE_COMPLEX = 5;

	/* Signifying that the data type is a RGB type */
	public final static int BYTE_TYPE_RGB = 6;

	/* The number of bytes required to represent the data */
	private int numBytes;

	/* The type of data (e.g. float, signed, complex, etc.) */
	private int byteType;

	/* The number of bits used to represent significant data, may be less than the numBytes*8, because for example, the data at a minimum requires a byte level resolution, but the data is stored in 12 bits (so only 2 of the 4 bytes is needed to store the data) */
	private int bitsStored;

	/* If the data should be read as a little-endian format */
	private boolean littleEndian;

	/**
	 * ascii is left out of equals and setValues; clone does copy it.
	 */
	private boolean ascii;

	/* How the image data is compressed: 0 for none, 1 for GZIP, or one of the DICOM encodings (6 JPEG baseline, 10 JPEG lossless, 18 JPEG 2000, 34 RLE) */
	private int compressionType;

	/* If the voxels are RGB colors rather than scalar values */
	private boolean rgbMode;

	/* If RGB samples are stored by plane (all red, then all green, then all blue) rather than interleaved by voxel */
	private boolean rgbBySample;

	/* If the voxels are indices into a color palette */
	private boolean rgbPalette;

	/* If the data is too large to be converted to the work buffer and must be read as stored */
	private boolean readOnly;

	/* The type the data has in its file, when the reader converts it to this type */
	private ImageType nativeType;

	/**
	 * Constructor.
	 * 
	 * @param aNumBytes
	 *            the number of bytes required to represent the data
	 * @param aByteType
	 *            the type of data (e.g. float, signed, complex, etc.)
	 * @param aBitsStored
	 *            the number of bits used to represent significant data, may be
	 *            less than the numBytes*8, because for example, the data at a
	 *            minimum requires a byte level resolution, but the data is
	 *            stored in 12 bits (so only 2 of the 4 bytes is needed to store
	 *            the data)
	 * @param aLittleEndian
	 *            if the data should be read as a little-endian format
	 */
	public ImageType(int aNumBytes, int aByteType, int aBitsStored, boolean aLittleEndian) {
		numBytes = aNumBytes;
		byteType = aByteType;
		bitsStored = aBitsStored;
		littleEndian = aLittleEndian;
	}

	/**
	 * Creates a new ImageType with values that are used internally for work
	 * buffers.
	 * 
	 * @return a new ImageType object describing the data as always being
	 *         represented with 4 bytes in a floating-point format, and is not
	 *         in a little-endian form.
	 */
	public static ImageType getWorkBufferImageType() {
		// 4-byte big-endian float with all 32 bits significant.
		return new ImageType(4,
				BYTE_TYPE_FLOAT,
				32,
				false);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		Object ob = null;

		try {
			ob = super.clone();
		} catch (Exception ex) {}

		return ob;
	}

	/**
	 * Determines if this object is equal to another given object.
	 * 
	 * @param ob
	 *            the object to compare this object to.
	 * @return true if the number of bytes for each object are the same, the
	 *         byte type (float, complex, etc.) is the same, the endianness
	 *         (little-endian or big-endian) is the same, and the number of bits
	 *         being used to represent the data is the same.
	 */
	@Override
	public boolean equals(Object ob) {
		// Two types differing only in ascii compare equal.
		if (ob instanceof ImageType) {
			ImageType it = (ImageType) ob;

			if (it.numBytes != numBytes)
				return false;
			if (it.byteType != byteType)
				return false;
			if (it.littleEndian != littleEndian)
				return false;
			if (it.bitsStored != bitsStored)
				return false;

			return true;
		}

		return false;
	}

	@Override
	public int hashCode() {
		int hash = numBytes;
		hash = 31 * hash + byteType;
		hash = 31 * hash + bitsStored;
		hash = 31 * hash + (littleEndian ? 1 : 0);
		return hash;
	}

	/**
	 * Sets the ImageType values to ones defined by the ImageType object passed
	 * to this method.
	 * 
	 * @param it
	 *            the object that defines this object's values.
	 */
	public void setValues(ImageType it) {
		numBytes = it.numBytes;
		byteType = it.byteType;
		bitsStored = it.bitsStored;
		littleEndian = it.littleEndian;
	}

	public void setAscii(boolean bool) {
		ascii = bool;
	}

	public boolean isAscii() {
		return ascii;
	}

	public void setCompressionType(int type) {
		compressionType = type;
	}

	public int getCompressionType() {
		return compressionType;
	}

	/**
	 * Returns true if the image data is compressed in any way.
	 * 
	 * @return true if the compression type is not 0
	 */
	public boolean isCompressed() {
		return compressionType != 0;
	}

	/**
	 * Returns a string form of the compression type (e.g. GZIP, JPEG 2000).
	 * 
	 * @return a string form of the compression type
	 */
	public String getCompressionTypeString() {
		if (compressionType == 0)
			return "None";
		if (compressionType == 1)
			return "GZIP";
		if (compressionType == 6)
			return "JPEG Baseline";
		if (compressionType == 10)
			return "JPEG Lossless";
		if (compressionType == 18)
			return "JPEG 2000";
		if (compressionType == 34)
			return "RLE";

		return "Unknown";
	}

	public void setRGBMode(boolean bool) {
		rgbMode = bool;
	}

	public boolean isRGBMode() {
		return rgbMode;
	}

	public void setRGBBySample(boolean bool) {
		rgbBySample = bool;
	}

	public boolean isRGBBySample() {
		return rgbBySample;
	}

	public void setRGBPalette(boolean bool) {
		rgbPalette = bool;
	}

	public boolean isRGBPalette() {
		return rgbPalette;
	}

	public void setReadOnly(boolean bool) {
		readOnly = bool;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setNativeType(ImageType it) {
		nativeType = it;
	}

	/**
	 * Returns the type the data has in its file, or null if the data is not
	 * converted from another type.
	 * 
	 * @return the type the data has in its file, or null
	 */
	public ImageType getNativeType() {
		return nativeType;
	}

	/**
	 * Returns true if the data is a signed or unsigned integer type.
	 * 
	 * @return true if the data is a signed or unsigned integer type
	 */
	public boolean isInteger() {
		return (byteType == BYTE_TYPE_INTEGER || byteType == BYTE_TYPE_INTEGER_UNSIGNED);
	}

	/**
	 * Creates a 64-bit mask that can be used to get the proper number of bits
	 * that correspond to the data size (e.g. get the last byte if the data is
	 * an 8-bit format). If the data type is an integer, a signed mask is
	 * created.
	 * 
	 * @return a 64-bit mask that can be used to get the proper number of bits
	 *         that correspond to the data size (e.g. get the last byte if the
	 *         data is an 8-bit format). If the data type is an integer, a
	 *         signed mask is created.
	 */
	public long createBitMask() {
		// Java uses only the low six bits of a long shift count. Example: 2 bytes, 12 bits, unsigned
		// shifts by 52 and leaves 0xFFF. For every type other than unsigned integer, the OR sets the
		// top stored bit and every bit above it, so sign-extended values keep their sign.
		long mask = 0xffffffffffffffffL;

		//Right shift to leave the correct number of bits
		mask >>>= ((8 - numBytes) * 8) + ((numBytes * 8) - bitsStored);

		if (byteType == BYTE_TYPE_INTEGER_UNSIGNED) {
			if (numBytes == 1)
				mask &= 0xffL;
			else if (numBytes == 2)
				mask &= 0xffffL;
			else if (numBytes == 4)
				mask &= 0xffffffffL;
		} else {
			mask |= ~(mask >>> 1);
		}

		return mask;
	}

	/**
	 * Returns the number of bytes used to represent the data.
	 * 
	 * @return the number of bytes used to represent the data.
	 */
	public int getNumBytesPerVoxel() {
		return numBytes;
	}

	/**
	 * Returns an integer that defines the type of data (e.g. float, signed,
	 * complex, etc.).
	 * 
	 * @return an integer that defines the type of data
	 * @see #getByteTypeString()
	 * @see #getByteTypeString(int)
	 */
	public int getByteType() {
		return byteType;
	}

	/**
	 * Returns a string form of the data type (e.g. float, signed, complex,
	 * etc.).
	 * 
	 * @return a string form of the data type
	 * @see #getByteType()
	 * @see #getByteTypeString(int)
	 */
	public String getByteTypeString() {
		return convertByteTypeToString(byteType);
	}

	/**
	 * Same mapping as getByteTypeString(int); unrecognized keys give null.
	 */
	private static String convertByteTypeToString(int bt) {
		if (bt == BYTE_TYPE_INTEGER)
			return "Signed Integer";
		if (bt == BYTE_TYPE_INTEGER_UNSIGNED)
			return "Unsigned Integer";
		if (bt == BYTE_TYPE_FLOAT)
			return "Float";
		if (bt == BYTE_TYPE_COMPLEX)
			return "Complex";
		if (bt == BYTE_TYPE_RGB)
			return "RGB";
		if (bt == BYTE_TYPE_BINARY)
			return "Binary";
		if (bt == BYTE_TYPE_UNKNOWN)
			return "Unknown";

		return null;
	}

	/**
	 * Returns a string form of the type of data for the <b> given type key </b>
	 * (e.g. float, signed, complex, etc.).
	 * 
	 * @param aByteType
	 *            the type key that corresponds to a type of data (e.g. float,
	 *            signed, complex, etc.).
	 * @return a string form of the type of data for the <b> given </b> type key
	 * @see #getByteType()
	 * @see #getByteTypeString()
	 */
	public static String getByteTypeString(int aByteType) {
		if (aByteType == BYTE_TYPE_INTEGER)
			return "Signed Integer";
		if (aByteType == BYTE_TYPE_INTEGER_UNSIGNED)
			return "Unsigned Integer";
		if (aByteType == BYTE_TYPE_FLOAT)
			return "Float";
		if (aByteType == BYTE_TYPE_COMPLEX)
			return "Complex";
		if (aByteType == BYTE_TYPE_RGB)
			return "RGB";
		if (aByteType == BYTE_TYPE_BINARY)
			return "Binary";
		if (aByteType == BYTE_TYPE_UNKNOWN)
			return "Unknown";

		return null;
	}

	/**
	 * Returns the number of bits, of the <b> total number of bytes used to
	 * represent the data </b>, are being used to represent the value of the
	 * data. A way to think about this is that with 4 bytes to represent the
	 * data (32 bits), if only 2 bytes (bottom 16-bits) represent the actual
	 * data value, then only those 2 bytes should be read for the value and the
	 * other 2 bytes should be ignored. Another way to think about this is that
	 * 32 representing actual data value, but the top-most bit (leftmost) needs
	 * to be ignored since instead of it being a data value bit, it may actually
	 * be used to represent the direction of some other vector data.
	 * 
	 * @return the number of bits being used to represent data values or
	 *         important information.
	 */
	public int getBitsStored() {
		return bitsStored;
	}

	/**
	 * Returns if the data should be read as a little-endian format.
	 * 
	 * @return if the data should be read as a little-endian format.
	 */
	public boolean isLittleEndian() {
		return littleEndian;
	}

	/**
	 * Returns the maximum value that the given type can represent.
	 * 
	 * @param forceAsUnsigned
	 *            if true, forces the value to be as if it were an unsigned
	 *            value (e.g. 0 to 255 for a 1-byte format)
	 * @return maximum value that the given type can represent.
	 */
	public double getTypeMax(boolean forceAsUnsigned) {
		double typeMax = 0;

		// 1 byte gives 127 + 128 = 255, 2 bytes give 32767 + 32768 = 65535 and 4-byte unsigned
		// gives 2147483647 + 2147483648 = 4294967295. A 4-byte float gets Float.MAX_VALUE, also
		// with forceAsUnsigned. Other sizes and types return 0.
		if ((numBytes == 1) && ((byteType == BYTE_TYPE_INTEGER_UNSIGNED) || forceAsUnsigned))
			typeMax = Byte.MAX_VALUE + Math.abs(Byte.MIN_VALUE);
		else if (numBytes == 1 && byteType == BYTE_TYPE_INTEGER)
			typeMax = Byte.MAX_VALUE;

		else if ((numBytes == 2) && ((byteType == BYTE_TYPE_INTEGER_UNSIGNED) || forceAsUnsigned))
			typeMax = Short.MAX_VALUE + Math.abs(Short.MIN_VALUE);
		else if (numBytes == 2 && byteType == BYTE_TYPE_INTEGER)
			typeMax = Short.MAX_VALUE;

		else if ((numBytes == 4) && ((byteType == BYTE_TYPE_INTEGER_UNSIGNED) || (forceAsUnsigned && byteType != BYTE_TYPE_FLOAT)))
			typeMax = (double) Integer.MAX_VALUE - (double) Integer.MIN_VALUE;
		else if (numBytes == 4 && byteType == BYTE_TYPE_INTEGER)
			typeMax = Integer.MAX_VALUE;
		else if (numBytes == 4 && byteType == BYTE_TYPE_FLOAT)
			typeMax = Float.MAX_VALUE;

		return typeMax;
	}

	/**
	 * Returns the minimum value that the data represented by this type can use.
	 * 
	 * @param forceAsUnsigned
	 *            if true, forces the value to be as if it were an unsigned
	 *            value (e.g. 0)
	 * @return the minimum value that the data represented by this type can use.
	 */
	public double getTypeMin(boolean forceAsUnsigned) {
		double typeMin = 0;

		// forceAsUnsigned takes precedence for every type, floats included.
		if (forceAsUnsigned)
			typeMin = 0;
		else if (numBytes == 1 && byteType == BYTE_TYPE_INTEGER)
			typeMin = Byte.MIN_VALUE;
		else if (numBytes == 1 && byteType == BYTE_TYPE_INTEGER_UNSIGNED)
			typeMin = 0;

		else if (numBytes == 2 && byteType == BYTE_TYPE_INTEGER)
			typeMin = Short.MIN_VALUE;
		else if (numBytes == 2 && byteType == BYTE_TYPE_INTEGER_UNSIGNED)
			typeMin = 0;

		else if (numBytes == 4 && byteType == BYTE_TYPE_INTEGER)
			typeMin = Integer.MIN_VALUE;
		else if (numBytes == 4 && byteType == BYTE_TYPE_INTEGER_UNSIGNED)
			typeMin = 0;
		else if (numBytes == 4 && byteType == BYTE_TYPE_FLOAT)
			typeMin = -Float.MAX_VALUE;

		return typeMin;
	}

	/**
	 * Returns the minimum value that the data represented by this type can use.
	 * 
	 * @param forceAsUnsigned
	 *            if true, forces the value to be as if it were an unsigned
	 *            value (e.g. 0)
	 * @param forceAsSigned
	 *            if true, an unsigned integer type gives the minimum of the
	 *            signed type of the same size (e.g. -32768 for 2 bytes)
	 * @return the minimum value that the data represented by this type can use.
	 */
	public double getTypeMin(boolean forceAsUnsigned, boolean forceAsSigned) {
		if (forceAsSigned && !forceAsUnsigned && byteType == BYTE_TYPE_INTEGER_UNSIGNED)
			return new ImageType(numBytes, BYTE_TYPE_INTEGER, bitsStored, littleEndian).getTypeMin(false);

		return getTypeMin(forceAsUnsigned);
	}

	/**
	 * Determines whether or not this object is a valid type of description of
	 * data.
	 * 
	 * @return true if this object describes a valid type of data.
	 * @see #isValid(StringBuffer)
	 */
	public boolean isValid() {
		// Unlike isValid(StringBuffer), this rejects RGB and 3-byte data.
		return ((numBytes == 1 || numBytes == 2 || numBytes == 4 || numBytes == 8)
				&& (byteType == BYTE_TYPE_INTEGER
						|| byteType == BYTE_TYPE_INTEGER_UNSIGNED
						|| byteType == BYTE_TYPE_FLOAT)
				&& bitsStored > 0
				&& bitsStored <= numBytes * 8);
	}

	/**
	 * Determines whether or not this object is a valid type of description of
	 * data. Logs invalidations to the given buffer.
	 * 
	 * @param buf
	 *            the buffer to append invalid parameters to (no log entry will
	 *            be added)
	 * @return true if this object describes a valid type of data.
	 * @see #isValid()
	 */
	public boolean isValid(StringBuffer buf) {
		boolean valid = true;

		// Three bytes are accepted only together with the RGB type.
		if (numBytes != 1 && numBytes != 2 && numBytes != 4 && numBytes != 8 && !(numBytes == 3 && byteType == BYTE_TYPE_RGB)) {
			if (buf != null)
				buf.append("Num Bytes=" + numBytes + "\n");
			valid = false;
		}

		if (!(byteType == BYTE_TYPE_INTEGER)
				&& !(byteType == BYTE_TYPE_INTEGER_UNSIGNED)
				&& !(byteType == BYTE_TYPE_FLOAT)
				&& !(byteType == BYTE_TYPE_RGB)) {
			if (buf != null)
				buf.append("Byte Type=" + getByteTypeString(byteType) + "\n");
			valid = false;
		}

		if (bitsStored <= 0 || bitsStored > numBytes * 8) {
			if (buf != null)
				buf.append("Bits Stored=" + bitsStored + "\n");
			valid = false;
		}

		return valid;
	}

	/**
	 * Changes the given object in place and returns that same object.
	 */
	public static ImageType convertToSigned(ImageType it) {
		if (it.byteType == BYTE_TYPE_INTEGER_UNSIGNED)
			it.byteType = BYTE_TYPE_INTEGER;

		return it;
	}

}
