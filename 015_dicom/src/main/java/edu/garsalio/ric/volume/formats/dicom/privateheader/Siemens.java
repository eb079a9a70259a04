package edu.garsalio.ric.volume.formats.dicom.privateheader;

import edu.garsalio.ric.utilities.ByteUtilities;

/**
 * Reads the Siemens CSA headers, (0029,xx10) image and (0029,xx20) series information, in either
 * layout: CSA2, starting with "SV10", or the older CSA1. Each tag becomes a line "    name=values".
 */
public class Siemens implements PrivateHeader {
	//--Constants------------------------------------------------------------------------------------------------------
	private static final String CSA2_MAGIC_NUMBER = "SV10";
	private static final String DESCRIPTION = "Siemens CSA Header";
	private static final int GROUP = 0x0029;
	private static final int ELEMENT_IMAGE_INFO = 0x10;
	private static final int ELEMENT_SERIES_INFO = 0x20;
	private static final int NAME_LENGTH = 64;
	//-----------------------------------------------------------------------------------------------------------------

	/**
	 * The low byte of the element picks the header; the high byte is the private block, which the
	 * private creator "SIEMENS CSA HEADER" reserves (usually 10).
	 */
	@Override
	public boolean canRead(int group, int element) {
		int unsignedElement = element & 0xFFFF;
		int block = unsignedElement >> 8;
		int offset = unsignedElement & 0xFF;

		return (group & 0xFFFF) == GROUP && block >= 0x10 && (offset == ELEMENT_IMAGE_INFO || offset == ELEMENT_SERIES_INFO);
	}

	@Override
	public String getDescription() {
		return DESCRIPTION;
	}

	/**
	 * CSA2 has "SV10" and four unused bytes before the tag count; CSA1 starts with the tag count.
	 */
	@Override
	public String readHeader(byte[] data) {
		String magic = new String(data, 0, CSA2_MAGIC_NUMBER.length());

		if (magic.equals(CSA2_MAGIC_NUMBER)) {
			return readHeader(data, CSA2_MAGIC_NUMBER.length() + 4);
		}

		return readHeader(data, 0);
	}

	private static String readHeader(byte[] data, int offsetStart) {
		int offset = offsetStart;
		StringBuffer sb = new StringBuffer();
		sb.append("\n");

		int numTags = ByteUtilities.swapInt(data, offset);
		offset += 4; // number of tags
		offset += 4; // unused, 77

		for (int ctr = 0; ctr < numTags; ctr++) {
			offset = readTag(data, offset, sb);
		}

		return sb.toString();
	}

	private static int readTag(byte[] data, int offsetStart, StringBuffer sb) {
		int offset = offsetStart;

		// The name sits in a fixed 64-byte field and ends at the first NUL.
		String name = (new String(data, offset, NAME_LENGTH)).split("\0")[0];
		offset += NAME_LENGTH;
		offset += 4; // vm
		offset += 4; // vr, four bytes of which the first three hold the text
		offset += 4; // syngo data type

		int numItems = ByteUtilities.swapInt(data, offset);
		offset += 4; // number of items
		offset += 4; // unused, 77 or 205

		sb.append("    " + name + "=");

		for (int ctr = 0; ctr < numItems; ctr++) {
			offset = readItem(data, offset, sb);

			// Items are padded to a 4-byte boundary, so offset 21 moves on to 24.
			if (offset % 4 != 0) {
				offset += 4 - offset % 4;
			}
		}

		sb.append("\n");

		return offset;
	}

	/**
	 * An item has four length words and then its text, which ends in NUL bytes that are dropped.
	 */
	private static int readItem(byte[] data, int offsetStart, StringBuffer sb) {
		int offset = offsetStart;
		int itemLength = ByteUtilities.swapInt(data, offset);
		offset += 16; // item length, item length, 77 or 205, item length

		// A negative length, or one running past the buffer, is cut to the bytes left (0 if none),
		// so the read stays inside data.
		if (itemLength < 0 || itemLength > data.length - offset) {
			itemLength = Math.max(0, data.length - offset);
		}

		if (itemLength > 0) {
			sb.append(new String(data, offset, itemLength).trim() + " ");
		}

		return offset + itemLength;
	}
}
