/*
 * Reads a DICOM file into a flat list of Items. It first locates the first tag, either after the
 * magic number or by guessing from the leading group numbers, then calls getNextTag until pixel
 * data, end of file or an error. getNextTag keeps state across calls: group 2 is read as explicit
 * little-endian, and the transfer syntax and meta length tags set explicit, littleEndian and
 * metaFinishedOffset for later tags. Sequences recurse through parseSublist and parseSublistItem
 * back into getNextTag. No field is reset by parse, so a second call on one instance starts with
 * the previous file's state.
 */
package edu.garsalio.ric.volume.formats.dicom;

import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.ByteUtilities;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.FileUtilities;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class Parser {
	/**
	 * Describes the dataset after the meta header; starts as explicit little-endian and is changed
	 * by the transfer syntax tag or the implicit-VR fallback in getNextTag.
	 */
	private boolean explicit;
	private boolean littleEndian;
	private boolean metaFinished;
	/**
	 * Without any group 2 tag, an unknown VR triggers the implicit fallback in getNextTag.
	 */
	private boolean metaFound;
	/**
	 * Offset where group 2 ends, taken from the meta length tag; -1 until that tag is read.
	 */
	private long metaFinishedOffset;
	private long fileSize;
	private final boolean quiet;
	/**
	 * Scratch bytes shared by getShort, getInt and getVR, overwritten on each read.
	 */
	private final byte[] buffer = new byte[4];
	/**
	 * Last pixel data tag built by getNextTag, kept so parse can still return it after an
	 * exception.
	 */
	private Item pixelData;
	
	//--Constants------------------------------------------------------------------------------------------------------
	public static final String MAGIC_NUMBER = "DICM";
	public static final int MAGIC_COOKIE_OFFSET = 128;
	public static final int UNDEFINED_LENGTH = -1;
	//-----------------------------------------------------------------------------------------------------------------

	public Parser(boolean quiet) {
		littleEndian = true;
		explicit = true;
		this.quiet = quiet;
		metaFinishedOffset = -1;
	}

	/**
	 * Never throws: a failure is logged unless quiet, and the tags read so far are returned. Only
	 * tags whose isValid is true are kept, and reading stops at the first pixel data tag.
	 */
	public List<Item> parse(URI uri) {
		DICOMInputStream input = null;
		Vector<Item> elements = new Vector<> ();
		boolean foundPixelData = false;

		try {
			fileSize = FileUtilities.getLength(uri);
			input = new DICOMInputStream(FileUtilities.getInputStream(uri, false));
			long currentOffset = findFirstTagOffset(input);

			if(currentOffset == -1) {
				throw new IOException("No DICOM magic number found!");
			}

			while(currentOffset < fileSize) {
				Item de = getNextTag(input);

				if(de == null) {
					break;
				}

				if(de.isValid()) {
					elements.add(de);
				}

				if(de.isPixelData()) {
					foundPixelData = true;
					break;
				}

				currentOffset = de.getOffsetStart() + de.getElementSize();
			}
		} catch(Exception ex) {
			if(!quiet) {
				AppLogger.warn("Problem reading DICOM file (" + FileUtilities.getName(uri) + "): " + ex.getMessage());
			}

			// A pixel data tag recorded before the failure is appended, since the loop never
			// reached its own add.
			if(!foundPixelData && pixelData != null) {
				elements.add(pixelData);
			}
		} finally {
			try {
				if(input != null) {
					input.close();
				}
			} catch(IOException ex) {
				AppLogger.warn(ex);
			}
		}

		return elements;
	}

	/**
	 * Lists the fragments of an encapsulated sequence starting at offset, reading headers only;
	 * returns null for files over Integer.MAX_VALUE bytes, since lengths are cast to int.
	 */
	protected List<Item> parseEncapsulatedFromOffset(URI uri, int offset) throws IOException {
		DICOMInputStream input = null;
		List<Item> elements = null;
		fileSize = FileUtilities.getLength(uri);
		
		if(fileSize > Integer.MAX_VALUE) {
			return null;
		}

		try {
			input = new DICOMInputStream(FileUtilities.getInputStream(uri, false));
			FileUtilities.skipFully(input, offset);
			elements = parseEncapsulated(input);
		} finally {
			try {
				if(input != null) {
					input.close();
				}
			} catch(IOException ex) {
				AppLogger.warn(ex);
			}
		}
		
		return elements;
	}

	private List<Item> parseEncapsulated(DICOMInputStream input) throws IOException {
		List<Item> tags = new ArrayList<> ();
		// skipValue skips each fragment's bytes, keeping only offsets and lengths; the loop ends
		// at the sequence delimiter or at end of file, where getNextTag returns null.
		Item tag = getNextTag(input, true);
		
		while(tag != null && !tag.isSequenceDelim()) {
			if(tag.isSublistItem()) {
				tags.add(tag);
			}
			
			tag = getNextTag(input, true);
		}
		
		return tags;
	}

	//Look for the "DICM" text at the start or after the preamble, otherwise guess from the first group numbers.
	private long findFirstTagOffset(DICOMInputStream input) throws IOException {
		// The mark lets the fallback reset to byte 0; 1000 covers the 132 bytes read before the
		// reset.
		input.mark(1000); //-- mark current position and readAheadLimit
		
		//-- Check offset 4
		byte[] magic = new byte[4];
		FileUtilities.readFully(input, magic);
		String magicStr = new String(magic);
		
		if(magicStr.equals(MAGIC_NUMBER)) {
			return 4;
		}

		//-- Check offset 132
		FileUtilities.skipFully(input, MAGIC_COOKIE_OFFSET-4);
		FileUtilities.readFully(input, magic);
		
		magicStr = new String(magic);
		
		if(magicStr.equals(MAGIC_NUMBER)) {
			return 132;
		}
		
		//-- Check for non-standard magic numbers. Groups are expected to be in the range 1-20.
		if(!input.markSupported()) {
			return -1;
		}

		input.reset();
		// The first two shorts are tested as a little-endian group and element. For example, bytes
		// 08 00 05 00 give group 8 and element 5, which pass, so parsing restarts at 0. The
		// swapped test accepts the same values stored big-endian.
		short tagA1 = getShort(input, true);
		short tagA2 = getShort(input, true);
		
		if(tagA1 > 0 && tagA1 <= 0x14 && tagA2 >= 0 && tagA2 <= 0x14) {
			input.reset();
			return 0;
		}
		
		short tagB1 = ByteUtilities.swap(tagA1);
		short tagB2 = ByteUtilities.swap(tagA2);
		
		if(tagB1 > 0 && tagB1 <= 0x14 && tagB2 >= 0 && tagB2 <= 0x14) {
			input.reset();
			return 0;
		}
		
		return -1;
	}

	private int getInt(DICOMInputStream input, boolean little) throws IOException {
		FileUtilities.readFully(input, buffer, 0, 4);
		
		if(little) {
			return ByteUtilities.swapInt(buffer, 0);
		}
		
		return ByteUtilities.getInt(buffer, 0);
	}

	private Item getNextTag(DICOMInputStream input) throws IOException {
		return getNextTag(input, false);
	}

	/**
	 * Reads one tag at the current position, returning null once that reaches fileSize. The meta
	 * header is read little-endian with explicit VR. A tag that is not group 2, or one starting at
	 * or after metaFinishedOffset, ends it. The code then switches to littleEndian and swaps the
	 * group already read when the dataset is big-endian.
	 */
	private Item getNextTag(DICOMInputStream input, boolean skipValue) throws IOException {
		long offsetStart = input.getPosition();
		long offset = offsetStart;
		
		if(offset >= fileSize) {
			return null;
		}
		
		boolean little;
		int group;
		
		if(metaFinished) {
			little = littleEndian;
			group = getShort(input, little);
		} else {
			little = true;
			group = getShort(input, little);
			
			// && binds tighter than ||, so a group other than 2 ends the meta header even before
			// metaFinishedOffset is known.
			if(metaFinishedOffset != -1 && offset >= metaFinishedOffset || group != 2) {
				metaFinished = true;
				little = littleEndian;
				
				if(!little) {
					group = ByteUtilities.swap((short) (group & 0xffff));
				}
			}
		}

		offset += 2;

		if(!metaFound && group == 2) {
			metaFound = true;
		}

		int element = getShort(input, little);
		offset += 2;
		String vr = null;
		long length = 0;
		
		if(explicit || !metaFinished) {
			vr = getVR(input);

			// With no meta header and an unknown VR, the reset returns to the mark set in getVR.
			// Those two bytes are then reread as part of a 4-byte length, and explicit stays
			// false, so this branch is not reached again.
			if(!metaFound && metaFinished
					&& "AE AS AT CS DA DS DT FL FD IS LO LT OB OD OF OW PN SH SL SQ SS ST TM UI UL UN US UT".indexOf(vr) == -1) {
				//-- no meta header and no valid VR: fall back to implicit VR
				if(!input.markSupported()) {
					throw new IOException("Missing transfer syntax!");
				}
				
				input.reset();
				vr = Dictionary.getVR(group, element);
				length = getInt(input, little);
				explicit = false;
				offset += 4;
			} else {
				offset += 2;
				
				// These VRs have 2 reserved bytes and a 4-byte length, a 12-byte header; the rest
				// use a 2-byte unsigned length and an 8-byte header.
				if("OB OW OF SQ UT UN OD OL OV SV UC UR UV".indexOf(vr) != -1) {
					FileUtilities.skipFully(input, 2);
					offset += 2;
					length = getInt(input, little);
					offset += 4;
				} else {
					length = getShort(input, little) & 0xffff;
					offset += 2;
				}
			}
		} else {
			vr = Dictionary.getVR(group, element);
			length = getInt(input, little);
			
			// An undefined length, read as -1, marks a sequence whatever the dictionary says.
			if(length == UNDEFINED_LENGTH) {
				vr = "SQ";
			}
			
			offset += 4;
		}

		long offsetValue = offset;
		byte[] value = null;
		List<Item> sublist = null;
		
		if("SQ".equals(vr)) {
			sublist = parseSublist(input, length);
			
			// The sublist ends with the delimiter, whose end gives the length: a delimiter ending
			// at 500 with the value starting at 200 gives 300. The delimiter is then dropped.
			if(length == UNDEFINED_LENGTH) {
				length = sublist.get(sublist.size()-1).getOffsetEnd() - offset;
				sublist.remove(sublist.size()-1);
			}
		} else if(length != 0) {
			boolean isPixelData = (group == DICOM.TAG_PIXEL_DATA[0]) && (element == DICOM.TAG_PIXEL_DATA[1]);
			
			// Pixel data of undefined length takes the rest of the file: fileSize 1000 and value
			// offset 300 give 700.
			if(length <= 0 && isPixelData) {
				length = (int) (fileSize - offset);
			}
			
			// Skipped values leave value null, so the item is built with a null sublist.
			if(skipValue || isPixelData) {
				FileUtilities.skipFully(input, (int) length);
			} else {
				value = new byte[(int) length];
				FileUtilities.readFully(input, value);
			}
		} else {
			// Zero length yields an empty array, not null, so the byte-array constructor is used.
			value = CollectionUtilities.EMPTY_BYTE_ARRAY;
		}

		offset += length;
		
		Item tag = null;
		
		if(value != null) {
			// Items get the littleEndian field as it stands, not the order this tag was read with.
			tag = new Item(group, element, vr, offsetStart, offsetValue, offset, littleEndian, value);
		} else {
			tag = new Item(group, element, vr, offsetStart, offsetValue, offset, littleEndian, sublist);
		}
		
		//-- Process the tag
		if(tag.isPixelData()) {
			pixelData = tag;
		} else if(tag.isPrivateData()) {
			tag.readPrivateData();
		}

		tag.setValueLength(length);
		
		if(skipValue) {
			tag.setValueLengthEncapsulated(length);
		}

		// A transfer syntax tag sets how every later tag is read: the first UID gives implicit
		// little-endian, the second explicit big-endian, and any other explicit little-endian.
		if(tag.isTransferSyntax()) {
			if(tag.getValueAsString().equals("1.2.840.10008.1.2")) {
				explicit = false;
				littleEndian = true;
			} else if(tag.getValueAsString().equals("1.2.840.10008.1.2.2")) {
				explicit = true;
				littleEndian = false;
			} else {
				explicit = true;
				littleEndian = true;
			}
		} else if(tag.isMetaLength()) {
			// The meta length counts bytes after this tag, so adding this tag's end gives the end
			// of group 2.
			metaFinishedOffset = tag.getValueAsInteger() + offset;
		}

		return tag;
	}

	private short getShort(DICOMInputStream input, boolean little) throws IOException {
		FileUtilities.readFully(input, buffer, 0, 2);
		
		if(little) {
			return ByteUtilities.swapShort(buffer, 0);
		}
		
		return ByteUtilities.getShort(buffer, 0);
	}

	private String getVR(DICOMInputStream input) throws IOException {
		// Marking just before the VR lets getNextTag reset and reread these bytes as a length.
		input.mark(1000);
		FileUtilities.readFully(input, buffer, 0, 2);
		return new String(buffer, 0, 2);
	}

	/**
	 * Flattens a sequence by appending each item's sublist. For undefined length it reads until
	 * isSequenceDelim and appends that delimiter last for getNextTag to measure and remove. For a
	 * defined length it reads until item end offsets reach the value end.
	 */
	private List<Item> parseSublist(DICOMInputStream input, long length) throws IOException {
		Item sublistItem = null;
		long offset = input.getPosition();
		long offsetEnd = offset + length;
		List<Item> tags = new ArrayList<>();

		if(length == UNDEFINED_LENGTH) {
			sublistItem = parseSublistItem(input);
			
			while(!sublistItem.isSequenceDelim()) {
				tags.addAll(sublistItem.getSublist());
				offset = sublistItem.getOffsetEnd();
				sublistItem = parseSublistItem(input);
			}
			
			tags.add(sublistItem);
		} else {
			while(offset < offsetEnd) {
				sublistItem = parseSublistItem(input);
				tags.addAll(sublistItem.getSublist());
				offset = sublistItem.getOffsetEnd();
			}
		}

		return tags;
	}

	/**
	 * Reads an item header (tag and 4-byte length, no VR) in the dataset byte order, then its tags
	 * through getNextTag. Only the first tag enters the list; each later one is linked from the
	 * previous one by setNext. A sequence delimiter has length 0, so the defined-length loop does
	 * not run.
	 */
	private Item parseSublistItem(DICOMInputStream input) throws IOException {
		Item tag = null;
		List<Item> tags = new ArrayList<>();
		long offsetStart = input.getPosition();
		long offset = offsetStart;
		int group = getShort(input, littleEndian);
		offset += 2;
		int element = getShort(input, littleEndian);
		offset += 2;
		int length = getInt(input, littleEndian);
		offset += 4;
		long offsetValue = offset;

		if(length == UNDEFINED_LENGTH) {
			Item previousTag = null;
			tag = getNextTag(input);
			
			while(!tag.isSublistItemDelim()) {
				if(previousTag != null) {
					previousTag.setNext(tag);
				} else {
					tags.add(tag);
				}

				previousTag = tag;
				offset = tag.getOffsetEnd();
				tag = getNextTag(input);
			}
			
			// The item delimiter is not kept, but its end becomes the item's end.
			offset = tag.getOffsetEnd();
		} else {
			long offsetEnd = offset + length; 
			Item previousTag = null;
			
			while(offset < offsetEnd) {
				tag = getNextTag(input);
				if(previousTag != null) {
					previousTag.setNext(tag);
				} else {
					tags.add(tag);
				}

				previousTag = tag;
				offset = tag.getOffsetEnd();
			}
		}

		Item sublistItemTag = new Item(group, element, null, offsetStart, offsetValue, offset, littleEndian, tags);
		
		return sublistItemTag;
	}
	
}
