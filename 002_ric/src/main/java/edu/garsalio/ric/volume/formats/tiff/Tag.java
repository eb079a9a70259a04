package edu.garsalio.ric.volume.formats.tiff;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * One TIFF directory entry: its tag code, field type, value count and value (TIFF 6.0, section 2). A value that
 * fits in the entry's four value bytes is read from them; a larger one is read from the file at the offset they hold.
 */
public class Tag {

  private static final int TYPE_BYTE = 1;
  private static final int TYPE_ASCII = 2;
  private static final int TYPE_SHORT = 3;
  private static final int TYPE_LONG = 4;
  private static final int TYPE_RATIONAL = 5;
  private static final int TYPE_SBYTE = 6;
  private static final int TYPE_SSHORT = 8;
  private static final int TYPE_SLONG = 9;
  private static final int TYPE_SRATIONAL = 10;
  private static final int TYPE_FLOAT = 11;
  private static final int TYPE_DOUBLE = 12;

  private static final int[] TYPE_SIZES = { 0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8 };

  private final int code;

  private final int type;

  private final long numValues;

  private final Object data;

  public Tag(final int code, final int type, final long numValues, final Object data) {
    this.code = code;
    this.type = type;
    this.numValues = numValues;
    this.data = data;
  }

  /**
   * Reads an entry's value. BYTE, SHORT, SBYTE, SSHORT and SLONG give Integer, LONG gives Long, RATIONAL and
   * SRATIONAL give Rational, FLOAT Float, DOUBLE Double, ASCII a String without its trailing NUL, and any other type
   * the raw bytes. More than one value gives an array of that class.
   *
   * @param valueBytes the entry's four value bytes
   */
  public static Object getData(final int code, final int type, final int numValues, final byte[] valueBytes,
      final boolean littleEndian, final RandomAccessFile fileReader) throws IOException {
    final int typeSize = ((type > 0) && (type < TYPE_SIZES.length)) ? TYPE_SIZES[type] : 1;
    final int size = typeSize * numValues;
    final ByteOrder order = littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;

    byte[] bytes = valueBytes;
    if (size > valueBytes.length) {
      final long offset = ByteBuffer.wrap(valueBytes).order(order).getInt() & 0xffffffffL;
      bytes = new byte[size];
      fileReader.seek(offset);
      fileReader.readFully(bytes);
    }

    final ByteBuffer buffer = ByteBuffer.wrap(bytes).order(order);

    if (type == TYPE_ASCII) {
      int length = Math.min(numValues, bytes.length);
      while ((length > 0) && (bytes[length - 1] == 0)) {
        length--;
      }
      return new String(bytes, 0, length, StandardCharsets.ISO_8859_1);
    }

    final Object[] values;
    switch (type) {
      case TYPE_BYTE:
      case TYPE_SBYTE:
      case TYPE_SHORT:
      case TYPE_SSHORT:
      case TYPE_SLONG:
        values = new Integer[numValues];
        break;
      case TYPE_LONG:
        values = new Long[numValues];
        break;
      case TYPE_RATIONAL:
      case TYPE_SRATIONAL:
        values = new Rational[numValues];
        break;
      case TYPE_FLOAT:
        values = new Float[numValues];
        break;
      case TYPE_DOUBLE:
        values = new Double[numValues];
        break;
      default:
        final byte[] raw = new byte[Math.min(size, bytes.length)];
        System.arraycopy(bytes, 0, raw, 0, raw.length);
        return raw;
    }

    for (int ctr = 0; ctr < numValues; ctr++) {
      final int index = ctr * typeSize;
      switch (type) {
        case TYPE_BYTE:
          values[ctr] = bytes[index] & 0xff;
          break;
        case TYPE_SBYTE:
          values[ctr] = (int) bytes[index];
          break;
        case TYPE_SHORT:
          values[ctr] = buffer.getShort(index) & 0xffff;
          break;
        case TYPE_SSHORT:
          values[ctr] = (int) buffer.getShort(index);
          break;
        case TYPE_SLONG:
          values[ctr] = buffer.getInt(index);
          break;
        case TYPE_LONG:
          values[ctr] = buffer.getInt(index) & 0xffffffffL;
          break;
        case TYPE_RATIONAL:
          values[ctr] = new Rational(buffer.getInt(index) & 0xffffffffL, buffer.getInt(index + 4) & 0xffffffffL);
          break;
        case TYPE_SRATIONAL:
          values[ctr] = new Rational((long) buffer.getInt(index), (long) buffer.getInt(index + 4));
          break;
        case TYPE_FLOAT:
          values[ctr] = buffer.getFloat(index);
          break;
        default:
          values[ctr] = buffer.getDouble(index);
          break;
      }
    }

    return (numValues == 1) ? values[0] : values;
  }

  public int getCode() {
    return code;
  }

  public Object getData() {
    return data;
  }

  @Override
  public String toString() {
    return "Tag " + code + " (type " + type + ", " + numValues + " value" + ((numValues == 1) ? "" : "s") + "): "
        + ((data instanceof Object[]) ? java.util.Arrays.toString((Object[]) data) : data);
  }
}
