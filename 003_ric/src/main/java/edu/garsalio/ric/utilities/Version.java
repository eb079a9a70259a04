/*
 * Parses a dot-separated version string into three integers and orders two versions by comparing
 * those integers position by position, most significant first.
 */
package edu.garsalio.ric.utilities;

import java.util.StringTokenizer;

/**
 * This class is used to compare versions (versioning).
 */
public class Version {
	public static final int VERSION_COMPONENTS = 3;
	
	public int versionNums[];

	// Parses up to three dot-separated numbers; unparsable parts become 0.
	public Version(String version) {
		if (version != null) {
			StringTokenizer st = new StringTokenizer(version, ".");
			versionNums = new int[VERSION_COMPONENTS];
			int count = 0;
			int number = 0;
			String val;
			// Tokens past the third are ignored, and positions without a token keep the array
			// default of 0, so "2" parses as 2.0.0.
			while (st.hasMoreTokens() && count < VERSION_COMPONENTS) {
				val = st.nextToken();
				try {
					number = Integer.parseInt(val);
				} catch (Exception e) {
					number = 0;
				}
				versionNums[count++] = number;
			}
		}
	}

	public boolean isLessThan(Version compareTo) {
		// A version built from null has no array, so any comparison with one returns false.
		if (versionNums != null && compareTo.versionNums != null) {
			for (int ctr = 0; ctr < VERSION_COMPONENTS; ctr++) {
				if (versionNums[ctr] < compareTo.versionNums[ctr]) {
					return true;
				} else if (versionNums[ctr] > compareTo.versionNums[ctr]) {
					return false;
				}
			}
		} else {
			return false;
		}

		return false;
	}

	// Hides a trailing zero in the last component.
	@Override
	public String toString() {
		String name = "";

		if (versionNums != null) {
			for (int ctr = 0; ctr < VERSION_COMPONENTS; ctr++) {
				// Only the last position is hidden when zero: 1.2.0 prints as "1.2", but 0.0.0
				// prints as "0.0".
				if (versionNums[ctr] != 0 || ctr != VERSION_COMPONENTS - 1) {
					if (ctr != 0)
						name += ".";
					name += versionNums[ctr];
				}
			}
		}

		return name;
	}
}
