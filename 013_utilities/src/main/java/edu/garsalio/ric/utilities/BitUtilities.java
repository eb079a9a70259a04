/*
 * Bit-scanning helpers over 64-bit masks; findNeededPrecision builds on findHighestOneBitIndex to
 * pick the smallest of 8, 16, 32 or 64 bits that covers the top set bit, so 0x1FF, whose top bit
 * is 8, needs 16.
 */
package edu.garsalio.ric.utilities;

public final class BitUtilities {

	private BitUtilities() {
	}

	public static int findHighestOneBitIndex(long bitMask) {
		// A zero mask yields 0, the same as a mask of 1.
		int highest = 0;
		for (int ctr = 0; ctr < 64; ctr++)
			if (((bitMask >> ctr) & 1L) == 1L)
				highest = ctr;
		return highest;
	}

	public static int findNeededPrecision(long bitMask) {
		int highest = findHighestOneBitIndex(bitMask);
		if (highest < 8)
			return 8;
		else
			if (highest < 16)
				return 16;
			else
				if (highest < 32)
					return 32;
				else
					return 64;
	}

	public static int findNextSetBitIndex(long mask, int startIndex) {
		int i;
		for (i = startIndex; i < 64; i++)
			if (((mask >>> i) & 1L) == 1L)
				return i;
		return -1;
	}

}
