/*
 * Finds the maximum, minimum, smallest non-zero value and median of float arrays by linear scans,
 * plus a sorting median. Both median methods write into the caller's array: sortAndSearchMedian
 * sorts it, and searchMedian overwrites entries as it narrows its range.
 */
package edu.garsalio.ric.utilities;

import java.util.Arrays;

public final class RankSearch {

	private RankSearch() {
	}

	public static float searchMax(float[] data) {
		float max = data[0];
		for (int ctr = 1; ctr < data.length; ctr++)
			if (data[ctr] > max)
				max = data[ctr];
		return max;
	}

	public static float searchMedian(float[] data, int startIndex, boolean checkZeros) {
		int start = startIndex;
		int limit = start;
		// With checkZeros, returns 0 at once when the first limit entries are all zero.
		if (checkZeros && data[0] == 0 && checkForZeros(data, limit))
			return 0;
		float max, min;
		max = min = data[0];
		int maxIndex = 0;
		int minIndex = 0;
		while (limit >= 3) {
			for (int ctr = 1; ctr < limit; ctr++)
				if (data[ctr] < min) {
					min = data[ctr];
					minIndex = ctr;
				} else if (data[ctr] > max) {
					max = data[ctr];
					maxIndex = ctr;
				}
			if (limit == 3)
				break;
			data[minIndex] = data[start++];
			limit--;
			data[maxIndex] = data[limit];
			min = max = data[0];
			maxIndex = minIndex = 0;
		}
		// Three candidates remain at indices 0 to 2, with min and max in two of them, so the index
		// sum names the third: 0+1 picks 2, 0+2 picks 1, 1+2 picks 0.
		int sum = minIndex + maxIndex;
		if (sum == 1)
			return data[2];
		else if (sum == 2)
			return data[1];
		else
			return data[0];
	}

	public static float searchMin(float[] data) {
		float min = data[0];
		for (int ctr = 1; ctr < data.length; ctr++)
			if (data[ctr] < min)
				min = data[ctr];
		return min;
	}

	public static float searchMinNonZero(float[] data) {
		float min = Float.MAX_VALUE;
		for (float element : data)
			if (element != 0 && element < min)
				min = element;
		if (min == Float.MAX_VALUE)
			min = 0;
		return min;
	}

	public static float sortAndSearchMedian(float[] data) {
		Arrays.sort(data);
		if (data.length % 2 == 0) {
			// Example: [4, 1, 3, 2] sorts to [1, 2, 3, 4] and returns (2 + 3) / 2 = 2.5.
			float first = data[(data.length / 2) - 1];
			float second = data[data.length / 2];
			return (first + second) / 2;
		} else
			return data[data.length / 2];
	}

	private static boolean checkForZeros(float[] data, int limit) {
		for (int ctr = 0; ctr < limit; ctr++)
			if (data[ctr] != 0)
				return false;
		return true;
	}

}
