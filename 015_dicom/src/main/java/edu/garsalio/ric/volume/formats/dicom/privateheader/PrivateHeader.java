package edu.garsalio.ric.volume.formats.dicom.privateheader;

/**
 * A reader for one vendor's private data elements, which turns their binary value into text.
 */
public interface PrivateHeader {

	/**
	 * True if the element (group and element as the parser reads them) is one this reader decodes.
	 */
	boolean canRead(int group, int element);

	/**
	 * The decoded value as text; a value that does not have the expected layout may throw.
	 */
	String readHeader(byte[] data);

	/**
	 * The name shown for the elements this reader decodes.
	 */
	String getDescription();
}
