package edu.garsalio.ric.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The rank searches that the projection builder uses for its maximum, median and minimum modes. */
class RankSearchTest {

	@Test
	void projectionRanks() {
		assertEquals(9f, RankSearch.searchMax(new float[] { 3, 9, -2, 7 }));
		assertEquals(2f, RankSearch.searchMinNonZero(new float[] { 0, 5, 2, 0, 8 }));
		assertEquals(0f, RankSearch.searchMinNonZero(new float[] { 0, 0 }));
		assertEquals(4f, RankSearch.sortAndSearchMedian(new float[] { 9, 1, 4 }));
		assertEquals(2.5f, RankSearch.sortAndSearchMedian(new float[] { 4, 1, 3, 2 }));
	}
}
