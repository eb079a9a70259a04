package edu.garsalio.ric.volume.formats.dicom;

/**
 * One entry of the DICOM data dictionary: a tag's group and element, its value representation and
 * its name.
 */
public class Tag {
	private final short groupId;
	private final short elementId;
	private final String vr;
	private final String description;

	public Tag(int group, int element, String vr, String description) {
		this.groupId = (short) group;
		this.elementId = (short) element;
		this.vr = vr;
		this.description = description;
	}

	/**
	 * Packs group and element into one key, group in the upper 16 bits. Both are masked to 16 bits,
	 * so a group read as a negative short gives the same key as its unsigned value. Example: (0010,0020)
	 * gives 0x00100020.
	 */
	public static long makeMappableDicomId(int group, int element) {
		return ((long) (group & 0xFFFF) << 16) | (element & 0xFFFF);
	}

	public static long makeMappableDicomId(Tag tag) {
		return makeMappableDicomId(tag.getGroup(), tag.getElement());
	}

	/**
	 * Widened from the short, so groups of 0x8000 and above come out negative, as the parser reads them.
	 */
	public int getGroup() {
		return groupId;
	}

	/**
	 * Widened from the short, so elements of 0x8000 and above come out negative, as the parser reads
	 * them.
	 */
	public int getElement() {
		return elementId;
	}

	public short getGroupId() {
		return groupId;
	}

	public short getElementId() {
		return elementId;
	}

	public String getVr() {
		return vr;
	}

	String getDescription() {
		return description;
	}
}
