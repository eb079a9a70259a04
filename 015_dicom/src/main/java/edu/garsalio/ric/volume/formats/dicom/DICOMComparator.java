package edu.garsalio.ric.volume.formats.dicom;

import java.util.Comparator;

/**
 * Orders items as a DICOM data set stores them: by group, then by element, both as unsigned 16-bit
 * numbers. Example: (0008,0016) comes before (0008,9007), which comes before (0010,0010).
 */
public class DICOMComparator implements Comparator<Item> {

	@Override
	public int compare(Item item1, Item item2) {
		int group1 = item1.getGroup() & 0xFFFF;
		int group2 = item2.getGroup() & 0xFFFF;

		if (group1 != group2) {
			return Integer.compare(group1, group2);
		}

		return Integer.compare(item1.getElement() & 0xFFFF, item2.getElement() & 0xFFFF);
	}
}
