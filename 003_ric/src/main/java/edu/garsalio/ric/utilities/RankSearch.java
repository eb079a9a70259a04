package edu.garsalio.ric.utilities;

/**
 * This class contains search algorithms for arrays that use rankings.
 */
public class RankSearch {
	public RankSearch() {
	}

	/**
	 * Finds the median by repeatedly removing the minimum and maximum of the
	 * leading part of the list. <code>searchList</code> is modified.
	 */
	public static float searchMedian(float searchList[]) {
		// The window is half of the length plus three; for 7 entries it is 5, and the two removal
		// passes refill it from indices 5 and 6. For an even length the last entry is not used,
		// so one of the two middle values is returned.
		return searchMedian(searchList, (searchList.length + 3) / 2, false);
	}

	/**
	 * Finds the median by repeatedly removing the minimum and maximum of the
	 * first <code>searchLength</code> entries, refilling the removed slots with
	 * entries from further down the list. <code>searchList</code> is modified.
	 */
	public static float searchMedian(float searchList[], int searchLength,
			boolean ignore0s) {
		int ctr, ctr2, next, maxAt, minAt;
		float maximum, minimum;
		// next always points at the first entry outside the window and supplies each refill.
		next = searchLength;
		maximum = minimum = searchList[0];
		maxAt = minAt = 0;

		// Check for all zeros
		if(ignore0s && searchList[0] == 0 
				&& checkForZeros(searchList, searchLength)) {
			// Only reached with ignore0s set and a window that is all zero; otherwise zeros are
			// ranked like any other value.
			return 0;
		}
		
		while (searchLength >= 3) {
			for (ctr = 1; ctr < searchLength; ctr++) {
				if (searchList[ctr] < minimum) {
					minAt = ctr;
					minimum = searchList[ctr];
				} else if (searchList[ctr] > maximum) {
					maxAt = ctr;
					maximum = searchList[ctr];
				}
			}
			// With three entries left, the minimum and maximum positions found above single out
			// the median, so no refill is done.
			if (searchLength == 3) {
				break;
			}

			// Dropping one minimum and one maximum per pass keeps the median. The min slot takes
			// the next outside entry, then the max slot takes the last window entry as the window
			// shrinks.
			searchList[minAt] = searchList[next++];
			searchLength--;
			searchList[maxAt] = searchList[searchLength];
			// Reset to slot 0 because the scan starts at index 1.
			maximum = minimum = searchList[0];
			maxAt = minAt = 0;
		}
		// The median is the remaining entry that is neither minimum nor maximum.
		ctr2 = minAt + maxAt;
		if (ctr2 == 1) {
			return searchList[2];
		} else if (ctr2 == 2) {
			return searchList[1];
		}
		return searchList[0];
	}

	/**
	 * Finds the maximum.
	 */
	public static float searchMax(float searchList[]) {
		// An empty array throws ArrayIndexOutOfBoundsException at the first read.
		int i;
		float maximum;
		maximum=searchList[0];
		for(i=1;i<searchList.length;i++) {
			if(searchList[i] > maximum) {
				maximum = searchList[i];
			}
		}
		return maximum;
	}

	/**
	 * Finds the minimum; an empty array throws as in searchMax.
	 */
	public static float searchMin(float searchList[]) {
		int i;
		float minimum;
		minimum = searchList[0];
		for(i=1;i<searchList.length;i++) {
			if (searchList[i] < minimum) {
				minimum = searchList[i];
			}
		}
		return minimum;
	}
	
	/**
	 * Returns true if the first <code>searchLength</code> entries are all zero.
	 */
	private static boolean checkForZeros(float searchList[], int searchLength) {
		for (int ctr = 0; ctr < searchLength; ctr++) {
			if(searchList[ctr] != 0)
				return false;
		}
		return true;
	}
}
